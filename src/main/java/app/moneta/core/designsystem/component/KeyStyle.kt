package app.moneta.core.designsystem.component

/**
 * Internal, so the keypads in Entry.kt can use it.
 */
internal enum class KeyStyle { Digit, Op, Done }
