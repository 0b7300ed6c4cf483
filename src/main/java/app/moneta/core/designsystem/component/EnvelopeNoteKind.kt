/*
 * Lists the three kinds an envelope warning banner can take.
 */
package app.moneta.core.designsystem.component

public enum class EnvelopeNoteKind { Planned, Warning, Overspent }
