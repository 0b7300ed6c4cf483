package app.moneta.core.model.common

/** Import source. */
enum class ExternalSource { ZENMONEY }
