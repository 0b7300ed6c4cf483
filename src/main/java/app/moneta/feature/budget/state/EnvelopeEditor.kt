package app.moneta.feature.budget.state

import app.moneta.core.model.money.Money
import app.moneta.core.designsystem.format.RuDates
import kotlinx.datetime.YearMonth

/**
 * The envelope bottom sheet's figures made useful: what the typed
 * amount does to the free money, the available amount it projects,
 * the formula line under the field and the chips that set the field.
 */
internal object EnvelopeEditor {

    /**
     * What changing this envelope from its current amount to [newMinor]
     * does to the free money.
     */
    fun freeEffect(figures: EnvelopeEditFigures, newMinor: Long): FreeEffect {
        val currency = figures.was.currency
        // A positive shift grows the envelope and takes from the free money. For example, was 500
        // and new 800 give a shift of 300; with 200 free, the resulting free is −100.
        val shift = Money(newMinor, currency) - figures.was
        val free = figures.free
        val resultingFree = free - shift
        return when {
            // Order matters: a shrink is always a Return, so Short is checked only for a grow. It
            // catches the 800 case above as short by 100.
            shift.isZero -> FreeEffect.Unchanged(free)
            // A shrink gives money back to the free amount.
            shift.amountMinor < 0L ->
                FreeEffect.Return(
                    amount = -shift,
                    before = free,
                    after = resultingFree,
                )
            // A grow that takes more than is free leaves it short by
            // the negative remainder.
            resultingFree.amountMinor < 0L ->
                FreeEffect.Short(
                    missing = -resultingFree,
                    before = free,
                    after = resultingFree,
                )
            else ->
                FreeEffect.Take(
                    amount = shift,
                    before = free,
                    after = resultingFree,
                )
        }
    }

    /**
     * "Доступно" as the typed amount projects it: the current available
     * amount shifted by the difference between the typed and the
     * current allocation.
     */
    fun availableAfter(figures: EnvelopeEditFigures, newMinor: Long): Money =
        figures.available + Money(newMinor, figures.was.currency) - figures.was

    /**
     * The chain the available amount is made of, as text: carryover,
     * the typed allocation, spending and refunds, zero terms left out.
     */
    fun formula(figures: EnvelopeEditFigures, newMinor: Long): String {
        val was = figures.was
        val set = Money(newMinor, was.currency)
        // The allocation term is always added. removePrefix drops a leading "+ " so the line
        // starts with a bare number, while a negative carryover keeps its "− ".
        return buildList {
            if (!figures.carryover.isZero) {
                add(movement("перенос", figures.carryover))
            }
            add("+ распределено ${AllocateEditor.plain(set)}")
            if (!figures.spent.isZero) {
                add("− расход ${AllocateEditor.plain(figures.spent)}")
            }
            if (!figures.refunds.isZero) {
                add("+ возвраты ${AllocateEditor.plain(figures.refunds)}")
            }
        }.joinToString(" ").removePrefix("+ ")
    }

    /**
     * The chips that set the field, computed from the month's figures.
     * A chip whose value equals the current value is dropped, so the
     * suggested edits are the ones that change something.
     */
    fun chips(
        figures: EnvelopeEditFigures,
        previousMonth: YearMonth,
        currentMinor: Long?,
    ): List<EditChip> {
        val was = figures.was
        val availableMinor = figures.available.amountMinor
        val chips = buildList {
            // Cover exactly the negative available amount.
            if (availableMinor < 0L) {
                // Adding the gap to the allocation brings available to exactly zero. For example,
                // available −300 and was 1000 give a value of 1300.
                val gap = Money(-availableMinor, was.currency)
                add(EditChip(
                    kind = EditChipKind.CoverOverspending,
                    label = "покрыть перерасход · " + AllocateEditor.plain(gap),
                    value = was + gap,
                ))
            }
            // Only when last month's spending is known.
            figures.lastMonthSpent?.let { spent ->
                add(EditChip(
                    kind = EditChipKind.LastMonth,
                    label = "как в " + RuDates.prepositional(previousMonth) +
                        " · " + AllocateEditor.plain(spent),
                    value = spent,
                ))
            }
            // With money left in the envelope, offer to lower it: either
            // to close a negative free amount or to return the rest.
            when {
                // Both must be positive so that lowering by the smaller of them never takes the
                // allocation below zero.
                availableMinor > 0L && was.amountMinor > 0L -> {
                    val freeAmount = figures.free.amountMinor
                    if (freeAmount < 0L) {
                        // The cover is capped by the free deficit, the available amount and the
                        // allocation. For example, free −500, available 300 and was 1000 give a
                        // cover of 300 and a value of 700.
                        val cover = Money(
                            minOf(-freeAmount, availableMinor, was.amountMinor),
                            was.currency,
                        )
                        add(EditChip(
                            kind = EditChipKind.CloseFreeMinus,
                            label =
                                "закрыть минус Свободных · " + AllocateEditor.plain(cover),
                            value = was - cover,
                        ))
                    } else {
                        // For example, available 300 and was 200 free 200, which gives a value of
                        // 0.
                        val freed = Money(
                            minOf(availableMinor, was.amountMinor),
                            was.currency,
                        )
                        add(EditChip(
                            kind = EditChipKind.ReturnRest,
                            label = "вернуть остаток · " + AllocateEditor.plain(freed),
                            value = was - freed,
                        ))
                    }
                }
            }
            add(EditChip(
                kind = EditChipKind.AsWas,
                label = "как было · " + AllocateEditor.plain(was),
                value = was,
            ))
        }
        // When currentMinor is null, no chip matches, so every chip is kept.
        return chips.filter { chip ->
            chip.value.amountMinor != currentMinor
        }
    }

    /**
     * A signed movement with the minus outside the number, not written
     * as "+ -400,00".
     */
    private fun movement(label: String, amount: Money): String =
        if (amount.amountMinor < 0L) {
            "− $label ${AllocateEditor.plain(-amount)}"
        } else {
            "+ $label ${AllocateEditor.plain(amount)}"
        }
}
