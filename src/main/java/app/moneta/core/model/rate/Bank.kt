package app.moneta.core.model.rate

/**
 * A commercial bank whose published rates we ingest.
 *
 * @property rateAmSlug The bank's slug on rate.am.
 */
public enum class Bank(public val rateAmSlug: String) {
    /**
     * Slugs are spelled as rate.am has them, not derived from the constant names, so renaming a
     * constant must leave its slug unchanged.
     */
    ACBA("acba-bank"),
    AMERIABANK("ameriabank"),
    ARARATBANK("araratbank"),
    ARDSHINBANK("ardshinbank"),
    ARMSWISSBANK("armsvisbank"),
    ARTSAKHBANK("arcakhbank"),
    BIBLOS("biblos-bank-armenia"),
    CONVERSE("konvers-bank"),
    EVOCABANK("evocabank"),
    FAST_BANK("fast-bank"),
    HAYBUSINESSBANK("haybiznesbank"),
    ARMECONOMBANK("hayekonombank"),
    IDBANK("aydi-bank"),
    INECOBANK("inekobank"),
    MELLAT("mellat-bank"),
    UNIBANK("yunibank"),
    VTB_ARMENIA("vtbhayastan-bank"),
    ;
}
