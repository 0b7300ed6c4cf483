/*
 * Holds a content-type function that ignores its argument and always returns null.
 */
package app.moneta.feature.currency.history

internal val ItemsNullContentType = { _: Any? -> null }
