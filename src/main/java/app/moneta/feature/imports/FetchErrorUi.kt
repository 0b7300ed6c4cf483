/*
 * Lists the four fetch error kinds that TokenInput can show.
 */
package app.moneta.feature.imports

enum class FetchErrorUi { UNAUTHORIZED, NETWORK, SERVER, INVALID_RESPONSE }
