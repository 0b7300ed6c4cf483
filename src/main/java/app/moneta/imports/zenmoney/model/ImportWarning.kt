package app.moneta.imports.zenmoney.model

/**
 * count defaults to 1, for a warning that affects a single record.
 */
data class ImportWarning(
    val kind: ImportWarningKind,
    /** Сколько записей затронуто. */
    val count: Int = 1,
)
