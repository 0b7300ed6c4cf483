/*
 * Lists the kinds of notice the imports UI can show.
 */
package app.moneta.feature.imports.ui.model

enum class NoticeKind { WARNING, BALANCE_MISMATCH }
