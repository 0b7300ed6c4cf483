/*
 * Wraps a String as its own key type, inlined where possible.
 */
package app.moneta.core.model.recurring

import kotlin.jvm.JvmInline

@JvmInline
value class RecurringPatternKey(val value: String)
