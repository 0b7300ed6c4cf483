/*
 * Turns the import screen's state into a ProgressModel. Before importing starts, the first step is
 * active and the rest wait. While importing, it works out which stage rows are finished and marks
 * the first unfinished row as active. It then fills in the title, the per-row counts and a
 * determinate fraction for the operation scan. progressModel owns the step logic and calls
 * stepCount once per row, and every count is formatted through number.
 */
@file:JvmName("ProgressModelKt")

package app.moneta.feature.imports.ui.model

import app.moneta.core.designsystem.format.groupThousands
import app.moneta.feature.imports.ImportUiState
import app.moneta.imports.zenmoney.model.ImportStage

private const val FINISHING_TITLE = "Завершаем импорт"

/** Derives the whole progress picture from the import's observable state. */
fun progressModel(state: ImportUiState): ProgressModel {
    // Any state other than Importing, Loading included, gets the same fresh step list; only
    // Loading turns the rules notice on.
    if (state !is ImportUiState.Importing) {
        // A fresh start. The first step is what's running; the rest await.
        return ProgressModel(
            title = StepRow.LOAD.activeTitle,
            fraction = null,
            percent = null,
            counter = null,
            steps = StepRow.entries.mapIndexed { index, row ->
                ProgressStep(row.title, row.note, if (index == 0) StepStatus.ACTIVE else StepStatus.WAITING, count = null)
            },
            showRulesNotice = state is ImportUiState.Loading,
        )
    }

    // A step is finished when the engine reported it, or when the stage has passed.
    val reportedFinished = state.finished.keys.toMutableSet<ImportStage>()
    // Stages ordered before the current one count as finished even if the engine never reported a
    // count for them.
    ImportStage.entries.filter { it.ordinal < state.stage.ordinal }.forEach(reportedFinished::add)
    // A stage with a zero total is finished only once the engine reports it, since done 0 of total
    // 0 would otherwise finish it at once.
    val nowFinished = state.done == state.total && (state.done != 0 || state.stage in state.finished)
    if (nowFinished) reportedFinished.add(state.stage)

    // LOAD is always done once importing runs; every other row needs all of its stages finished.
    val doneFlags = StepRow.entries.map { row ->
        row == StepRow.LOAD || row.stages.all { it in reportedFinished }
    }
    // This is -1 when every row is done, which selects the finishing title below.
    val activeIndex = doneFlags.indexOfFirst { !it }
    // Determinate progress only while the operation scan runs against a known, non-zero total.
    val operationsRunning: Boolean =
        activeIndex >= 0 && StepRow.entries[activeIndex] == StepRow.OPERATIONS && state.stage == ImportStage.OPERATIONS && state.total > 0
    // Prefers the engine's reported count and falls back to the total when the scan has just
    // reached done == total.
    val operationCount = state.finished[ImportStage.OPERATIONS]
        ?: if (state.stage == ImportStage.OPERATIONS && nowFinished) state.total else null

    val steps = StepRow.entries.mapIndexed { index, row ->
        val status = when {
            doneFlags[index] -> StepStatus.DONE
            index == activeIndex -> StepStatus.ACTIVE
            else -> StepStatus.WAITING
        }
        ProgressStep(row.title, row.note, status, stepCount(row, status, state, operationsRunning, operationCount))
    }

    val title = if (activeIndex >= 0) StepRow.entries[activeIndex].activeTitle else FINISHING_TITLE

    // Only the operation scan has a meaningful determinate fraction.
    val fraction = if (operationsRunning) state.done.toFloat() / state.total.toFloat() else null
    // Multiplies in Long so done * 100 cannot overflow Int; 3139 of 7067 gives 313900 / 7067 = 44,
    // rounded down.
    val percent = if (operationsRunning) ((state.done * 100L) / state.total).toInt() else null
    val counter = if (operationsRunning) "${number(state.done)} из ${number(state.total)}" else null

    return ProgressModel(
        title = title,
        fraction = fraction,
        percent = percent,
        counter = counter,
        steps = steps,
        showRulesNotice = false,
    )
}

/**
 * Gives the operations row a live done / total while it runs; other rows get a count only once
 * they are done.
 */
private fun stepCount(
    row: StepRow,
    status: StepStatus,
    state: ImportUiState.Importing,
    operationsRunning: Boolean,
    operationCount: Int?,
): String? = when (row) {
    StepRow.OPERATIONS -> when {
        operationsRunning -> "${number(state.done)} / ${number(state.total)}"
        status == StepStatus.DONE && operationCount != null -> number(operationCount)
        else -> null
    }
    else -> if (status != StepStatus.DONE) {
        null
    } else {
        fun got(stage: ImportStage) = state.finished[stage]
        val count = when (row) {
            StepRow.ACCOUNTS -> got(ImportStage.ACCOUNTS)
            // Sums whichever of categories and labels were reported, so 12 with no labels gives
            // 12; it is null when neither was reported.
            StepRow.CATEGORIES ->
                // The row counts both categories and labels.
                listOfNotNull(got(ImportStage.CATEGORIES), got(ImportStage.LABELS)).takeIf { it.isNotEmpty() }?.sum()
            StepRow.PAYEES -> got(ImportStage.PAYEES)
            StepRow.RECURRING -> got(ImportStage.RECURRING)
            StepRow.ALLOCATIONS -> got(ImportStage.ALLOCATIONS)
            else -> null
        }
        count?.let { number(it) }
    }
}

/** Renders a number with its digits grouped in thousands. */
private fun number(value: Int): String = groupThousands(value.toString())
