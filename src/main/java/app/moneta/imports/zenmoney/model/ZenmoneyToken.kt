package app.moneta.imports.zenmoney.model

/** Zenmoney API token — secret, so [toString] masks it. */
@JvmInline
value class ZenmoneyToken(val value: String) {
    /**
     * String templates and logging show only the mask; read value for the secret.
     */
    override fun toString(): String = "ZenmoneyToken(***)"
}
