/*
 * Pairs an ImportStage with done and total counts for that stage.
 */
package app.moneta.imports.zenmoney.model

data class ImportProgress(val stage: ImportStage, val done: Int, val total: Int)
