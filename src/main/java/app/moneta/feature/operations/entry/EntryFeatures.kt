package app.moneta.feature.operations.entry

/** Whether tags can be assigned on the entry screen. */
const val TAGS_ON_ENTRY = true
