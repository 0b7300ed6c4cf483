package app.moneta.imports.zenmoney.importer

/**
 * Decision of the Last-Writer-Wins (LWW) comparison between an incoming source operation
 * version and the corresponding local operation.
 */
enum class LwwDecision {
    /** Nothing to apply. */
    UNCHANGED,

    /** Apply the source version. */
    UPDATE,

    /** The local edit is newer and wins. */
    LOCAL_EDIT_NEWER,
}
