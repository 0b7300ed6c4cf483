package app.moneta.core.designsystem.component

/** Баннер-предупреждение конверта. */
public data class EnvelopeNote(
    public val kind: EnvelopeNoteKind,
    public val text: String,
)
