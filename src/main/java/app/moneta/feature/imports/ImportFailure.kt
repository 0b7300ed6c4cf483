/*
 * Lists the two import failure kinds that the Failed state carries.
 */
package app.moneta.feature.imports

enum class ImportFailure { PREPARE_FAILED, WRITE_FAILED }
