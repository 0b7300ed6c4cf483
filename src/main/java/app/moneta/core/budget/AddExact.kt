/*
 * Adds two longs and throws ArithmeticException when the sum overflows, which shows as both
 * operands differing in sign from the result.
 */
@file:JvmName("BudgetCalculatorKt")

package app.moneta.core.budget

internal fun addExact(a: Long, b: Long): Long {
    val result = a + b
    if (((a xor result) and (b xor result)) < 0) throw ArithmeticException("Budget amount overflow")
    return result
}
