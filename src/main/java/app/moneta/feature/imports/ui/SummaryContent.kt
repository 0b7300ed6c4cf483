/*
 * Builds the import summary as one lazy list: the status block first, then transferred rows,
 * skipped rows grouped by entity with a caption per group, notices, and a closing spacer. Each
 * middle section, header included, appears only when its list in SummaryModel is non-empty. Fixed
 * items reuse the shared lambdas from SummaryListItems, and the private row composables below each
 * draw one entry as a weighted text column beside a one-line count or an icon.
 */
package app.moneta.feature.imports.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.component.ListHeader
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.feature.imports.ui.model.NoticeKind
import app.moneta.feature.imports.ui.model.SkippedRow
import app.moneta.feature.imports.ui.model.SummaryModel
import app.moneta.feature.imports.ui.model.SummaryNotice
import app.moneta.feature.imports.ui.model.TransferredRow
import app.moneta.feature.imports.ui.text.ImportTexts

/**
 * Summary step: the status block, what was transferred, what was not (grouped by entity with
 * the reasons) and the notices to pay attention to.
 */
@Composable
fun SummaryContent(
    model: SummaryModel,
    modifier: Modifier = Modifier,
) {
    // Items carry no keys, so each is identified by its position; the sections keep this fixed
    // order.
    LazyColumn(modifier = modifier) {
        // The status block is added even when every list is empty.
        item(content = SummaryListItems.statusBlockItem)
        if (model.transferred.isNotEmpty()) {
            item(content = SummaryListItems.transferredHeaderItem)
            items(model.transferred) { row -> TransferredItem(row) }
        }
        // Each group gets its entity caption above its reasons.
        if (model.skipped.isNotEmpty()) {
            // Built inline rather than in SummaryListItems because its trailing total comes from
            // the model.
            item { ListHeader(title = ImportTexts.SUMMARY_SKIPPED, trailing = model.skippedTotal) }
            // Each group adds a caption item and then one item per row, in the model's group
            // order.
            model.skipped.forEach { group ->
                item {
                    Text(
                        text = group.title,
                        modifier = Modifier.padding(horizontal = Spacing.space4, vertical = Spacing.space1),
                        color = MonetaTheme.colors.onSurfaceVariant,
                        style = MonetaTheme.typography.labelLarge,
                    )
                }
                items(group.rows) { row -> SkippedItem(row) }
            }
        }
        if (model.notices.isNotEmpty()) {
            item(content = SummaryListItems.attentionHeaderItem)
            items(model.notices) { notice -> NoticeItem(notice) }
        }
        // The spacer is always the last item, leaving room after the final entry.
        item(content = SummaryListItems.spacerItem)
    }
}

/** «Импорт завершён» with the note that a repeated import brings only what is new. */
@Composable
internal fun StatusBlock() {
    val colors = MonetaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.Top,
    ) {
        // The check icon always uses the success tint; the block shows no counts of its own.
        MtIcon("check_circle", size = 32.dp, filled = true, tint = MonetaTheme.extendedColors.budgetOk)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = ImportTexts.SUMMARY_STATUS,
                color = colors.onSurface,
                style = MonetaTheme.typography.titleMedium,
            )
            Text(
                text = ImportTexts.SUMMARY_STATUS_NOTE,
                color = colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun TransferredItem(row: TransferredRow) {
    val colors = MonetaTheme.colors
    // The count column lines up with the «новых» caption of the header.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = Spacing.space4, vertical = Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title column takes all remaining width, so the count at the end keeps its natural
        // size.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = row.title, color = colors.onSurface, style = MonetaTheme.typography.bodyLarge)
            // The note line is added only when present; the row keeps its 52 dp minimum height
            // either way.
            if (row.note != null) {
                Text(text = row.note, color = colors.onSurfaceVariant, style = MonetaTheme.typography.bodySmall)
            }
        }
        // Without a count the row shows only the title column.
        if (row.count != null) {
            // One line without wrapping, so a long count never breaks across lines.
            Text(
                text = row.count,
                color = colors.onSurface,
                style = MonetaTheme.amountTypography.small,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

@Composable
private fun SkippedItem(row: SkippedRow) {
    val colors = MonetaTheme.colors
    // Top alignment keeps the count level with the first line when the reason text wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = row.text,
            modifier = Modifier.weight(1f),
            color = colors.onSurface,
            style = MonetaTheme.typography.bodyMedium,
        )
        // Unlike the transferred count, this one is always shown.
        Text(
            text = row.count,
            color = colors.onSurfaceVariant,
            style = MonetaTheme.amountTypography.small,
            maxLines = 1,
            softWrap = false,
        )
    }
}

@Composable
private fun NoticeItem(notice: SummaryNotice) {
    val colors = MonetaTheme.colors
    // A balance mismatch is marked in the error colour; other notices stay neutral.
    val mismatch = notice.kind == NoticeKind.BALANCE_MISMATCH
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.Top,
    ) {
        // A 20 dp icon: "error" in the error colour for a balance mismatch, "info" in the neutral
        // variant colour otherwise.
        MtIcon(
            if (mismatch) "error" else "info",
            size = 20.dp,
            tint = if (mismatch) colors.error else colors.onSurfaceVariant,
        )
        // The notice text takes the remaining width beside the icon and wraps as needed.
        Text(
            text = notice.text.withCurrencyGlyphs(),
            modifier = Modifier.weight(1f),
            color = colors.onSurface,
            style = MonetaTheme.typography.bodyMedium,
        )
    }
}
