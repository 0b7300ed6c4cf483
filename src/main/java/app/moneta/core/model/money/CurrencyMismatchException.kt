package app.moneta.core.model.money

/** Thrown when money amounts in different currencies are combined. */
public class CurrencyMismatchException(
    public val expected: CurrencyCode,
    public val actual: CurrencyCode,
) : IllegalArgumentException("Currency mismatch: expected $expected, got $actual")
