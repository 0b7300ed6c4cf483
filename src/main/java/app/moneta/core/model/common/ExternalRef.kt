package app.moneta.core.model.common

/** An entity's external identity (for imports). */
data class ExternalRef(val source: ExternalSource, val id: String)
