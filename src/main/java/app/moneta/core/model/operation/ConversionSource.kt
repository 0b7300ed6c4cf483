package app.moneta.core.model.operation

/** Provenance of a cross-currency conversion rate. */
public enum class ConversionSource { BANK_CARD, BANK_NONCASH, CBA, MARKET, MANUAL, IMPORT }
