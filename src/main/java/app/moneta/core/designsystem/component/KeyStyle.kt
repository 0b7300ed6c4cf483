package app.moneta.core.designsystem.component

/**
 * Private at top level, so only this file can use it.
 */
private enum class KeyStyle { Digit, Op, Done }
