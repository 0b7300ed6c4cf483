package app.moneta.imports.zenmoney.mapper

import app.moneta.core.model.category.CategoryKind
import app.moneta.imports.zenmoney.dto.ZenMerchant
import app.moneta.imports.zenmoney.dto.ZenTag
import app.moneta.imports.zenmoney.dto.ZenmoneyDiff
import app.moneta.imports.zenmoney.model.MappedCategory
import app.moneta.imports.zenmoney.model.MappedLabel
import app.moneta.imports.zenmoney.model.MappedPayee
import app.moneta.imports.zenmoney.model.PayeeRef
import kotlin.time.Instant

/** A tag is income-only/both/expense depending on its show-in-income/outcome flags. */
private fun ZenTag.kindOf(): CategoryKind =
    when {
        // Both flags give BOTH, and neither flag falls through to EXPENSE.
        showIncome && showOutcome -> CategoryKind.BOTH
        showIncome -> CategoryKind.INCOME
        else -> CategoryKind.EXPENSE
    }

/**
 * Maps `zen_tag` rows to categories, parents always before children and dangling parents treated
 * as roots.
 *
 * Emission is a DFS so every parent precedes its children.
 */
fun mapCategories(diff: ZenmoneyDiff): List<MappedCategory> {
    val ztags = diff.tag.associateBy { it.id }
    val result = mutableListOf<MappedCategory>()
    val placed = mutableSetOf<String>()
    val visiting = mutableSetOf<String>() // DFS cycle guard

    fun place(ztag: ZenTag) {
        if (ztag.id in placed) return
        // Reaching a tag again while placing its ancestors means a cycle. The tag reached second
        // is then placed without a parent, because its parent is not yet placed.
        if (!visiting.add(ztag.id)) return
        // A parent id with no matching tag gives null, so the tag becomes a root.
        val parent = ztag.parent?.let { ztags[it] }
        parent?.let(::place) // ancestors first
        placed += ztag.id
        // A self-parented tag gets a null parent through the self check.
        result += MappedCategory(
            zenId = ztag.id,
            parentZenId = parent?.id?.takeIf { it in placed && it != ztag.id },
            name = ztag.title,
            kind = ztag.kindOf(),
            archived = ztag.archive,
            color = ztag.color?.toInt(),
            icon = zenIconToSymbol(ztag.icon),
            zenChanged = Instant.fromEpochSeconds(ztag.changed)
        )
    }

    // Arrival order; each tag pulls its ancestors in ahead of it.
    diff.tag.forEach(::place)
    return result
}

/** Labels are the tags whose ids are in [usedLabelIds], in tag order. */
fun mapLabels(diff: ZenmoneyDiff, usedLabelIds: Set<String>): List<MappedLabel> {
    // The output follows tag order. Ids in usedLabelIds with no matching tag produce nothing.
    return diff.tag
        .filter { it.id in usedLabelIds }
        .map { MappedLabel(zenId = it.id, name = it.title, archived = it.archive, zenChanged = Instant.fromEpochSeconds(it.changed)) }
}

/**
 * ZenMoney merchants become payees with the same id.
 */
fun mapPayees(diff: ZenmoneyDiff): List<MappedPayee> =
    diff.merchant.map { MappedPayee(ref = PayeeRef.Merchant(it.id), name = it.title, zenChanged = Instant.fromEpochSeconds(it.changed)) }
