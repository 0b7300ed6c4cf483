/*
 * Draws spending heatmaps for a month and a year, a legend for the heat colours, and horizontal
 * bars per weekday, all in Compose. Each view maps a HeatLevel to a fill through HeatLevel.fill,
 * so the month grid, the year grid and the legend share one colour scale. Both grids put null
 * placeholders before day one so that it lands in its weekday column, then split the list into
 * rows of seven. Rows that are short are padded with spacers so every column keeps the same width.
 * Selection is driven entirely by the caller through selectedDay or selectedMonth and the optional
 * click callbacks.
 */
package app.moneta.core.designsystem.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs

/*
 * Calendar heatmaps (month and year), the heat legend scale and weekday
 * distribution bars. Colours come from theme tokens only; each cell is a
 * plain Box.
 */

private val WEEKDAYS = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")
/**
 * Seven entries, one for each grid column, in the same order as WEEKDAYS. The repeated letters are
 * harmless because the entries are only displayed and never used as keys.
 */
private val WEEKDAYS_SHORT = listOf("П", "В", "С", "Ч", "П", "С", "В")

/**
 * L1 to L4 index chartHeat from 0 to 3, so the theme's chartHeat must hold at least four colours
 * or this throws. MAX reuses chartExpense, the same colour as the WeekdayBars fill. NONE is
 * transparent, so the surface behind shows through.
 */
@Composable
private fun HeatLevel.fill(): Color {
    val ext = MonetaTheme.extendedColors
    return when (this) {
        HeatLevel.NONE -> Color.Transparent
        HeatLevel.L1 -> ext.chartHeat[0]
        HeatLevel.L2 -> ext.chartHeat[1]
        HeatLevel.L3 -> ext.chartHeat[2]
        HeatLevel.L4 -> ext.chartHeat[3]
        HeatLevel.MAX -> ext.chartExpense
    }
}

/**
 * Picks the text colour for a filled cell. Only the two strongest fills switch to onChartStrong
 * for contrast, and every other level keeps onSurface.
 */
@Composable
private fun HeatLevel.content(): Color = when (this) {
    HeatLevel.L4, HeatLevel.MAX -> MonetaTheme.extendedColors.onChartStrong
    else -> MonetaTheme.colors.onSurface
}

/**
 * A month heatmap on a Monday-first grid. With [compact] = true the cells
 * become 20dp [MiniCell]s without labels, tap targets or semantics, and the
 * weekday headers shrink to single letters.
 */
@Composable
fun CalendarMonthHeatmap(
    days: List<HeatDay>,
    leadingBlanks: Int,
    modifier: Modifier = Modifier,
    selectedDay: Int? = null,
    onSelectDay: ((Int) -> Unit)? = null,
    compact: Boolean = false,
) {
    val colors = MonetaTheme.colors

    // In compact mode the gap is a fixed 3dp to suit the fixed 20dp cells; otherwise the theme
    // spacing token is used.
    val gap = if (compact) 3.dp else Spacing.space1
    // The leadingBlanks value must be zero or more, because List with a negative size throws. For
    // example, leadingBlanks = 2 puts day one in the third column.
    val cells: List<HeatDay?> = List(leadingBlanks) { null } + days
    // In compact mode the whole grid is collapsed into one node with no semantics, so screen
    // readers skip it entirely.
    val decorative = if (compact) Modifier.clearAndSetSemantics {} else Modifier

    Column(
        modifier = modifier.then(decorative),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        // Compact headers get the same fixed 20dp width as the cells so that each letter sits over
        // its column. Full headers use weight(1f), matching the weighted cells below.
        Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
            ((if (compact) WEEKDAYS_SHORT else WEEKDAYS)).forEach { d ->
                Text(
                    d,
                    modifier = if (compact) Modifier.width(20.dp) else Modifier.weight(1f),
                    style = MonetaTheme.typography.labelSmall,
                    color = colors.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The final chunk may hold fewer than seven cells; the padding at the end of the row
        // handles it.
        cells.chunked(7).forEach { week ->
            Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                week.forEach { d ->
                    val cellMod = if (compact) Modifier.size(20.dp) else Modifier.weight(1f).height(46.dp)
                    if (d == null) {
                        Spacer(cellMod)
                    } else if (compact) {
                        MiniCell(
                            level = d.level,
                            future = d.isFuture,
                            size = 20.dp,
                            shape = MtShapes.xs,
                            modifier = cellMod,
                        )
                    } else {
                        // A cell is selected only when its day number equals selectedDay, so a
                        // null selectedDay selects nothing.
                        DayCell(d, selectedDay == d.day, onSelectDay, cellMod)
                    }
                }
                // Fills the row out to seven slots so weighted cells in a short last week do not
                // stretch. For example, 2 blanks plus 30 days gives 32 cells, split 7,7,7,7,4, so
                // three spacers are added.
                repeat(7 - week.size) { if (compact) Spacer(Modifier.size(20.dp)) else Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun DayCell(
    d: HeatDay,
    selected: Boolean,
    onSelectDay: ((Int) -> Unit)?,
    modifier: Modifier,
) {
    val colors = MonetaTheme.colors
    val typography = MonetaTheme.typography
    // Empty days use the muted variant colour, and filled days take the contrast colour chosen for
    // their level.
    val dayFg = if (d.level == HeatLevel.NONE) colors.onSurfaceVariant else d.level.content()
    // The clip comes before the background and border so that both follow the rounded shape. The
    // selection border takes priority over the outline for future days.
    Column(
        modifier = modifier
            .clip(MtShapes.sm)
            .background(if (d.isFuture) Color.Transparent else d.level.fill())
            .then(
                if (selected) Modifier.border(2.dp, colors.onSurface, MtShapes.sm)
                else if (d.isFuture) Modifier.border(1.dp, colors.outlineVariant, MtShapes.sm)
                else Modifier
            )
            .then(
                if (onSelectDay != null && !d.isFuture) {
                    // Only past or current days are clickable, and only when the caller passes a
                    // callback. A future day therefore can never become selected by tapping it.
                    Modifier.clickable(role = Role.Button) { onSelectDay(d.day) }
                } else {
                    Modifier
                }
            )
            .clearAndSetSemantics {
                // Replaces the semantics of the child Text nodes with one label. Day 12 with
                // amountLabel "1 200" reads "12, 1 200", and a null amount leaves just "12".
                contentDescription = listOfNotNull(d.day.toString(), d.amountLabel).joinToString(", ")
                this.selected = selected
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            d.day.toString(),
            style = typography.labelMedium.copy(
                fontWeight = if (d.level == HeatLevel.NONE) FontWeight.Medium else FontWeight.SemiBold,
            ),
            color = if (d.isFuture) colors.onSurfaceVariant else dayFg,
            maxLines = 1,
        )
        // The amount is hidden for future days even if a label was supplied.
        if (d.amountLabel != null && !d.isFuture) {
            Text(
                d.amountLabel.withCurrencyGlyphs(),
                style = typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                color = dayFg,
                modifier = Modifier.alpha(0.85f),
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/** A bare heat cell (fill plus an outline for future days, no text) shared by
 *  the year view and the compact month view. Future days have no fill. */
@Composable
private fun MiniCell(
    level: HeatLevel,
    future: Boolean,
    size: Dp,
    shape: RoundedCornerShape,
    modifier: Modifier = Modifier,
) {
    // With no fill, a future cell is visible only through its outline. Past cells have no border.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(if (future) Color.Transparent else level.fill())
            .then(
                if (future) Modifier.border(1.dp, MonetaTheme.colors.outlineVariant, shape) else Modifier
            ),
    )
}

/**
 * A fixed small radius suits the 9dp cells of the year view.
 */
private val YearCellShape = RoundedCornerShape(2.dp)

/**
 * Year heatmap: mini month grids, four per row. The selected month's name is
 * drawn bolder and in a stronger colour.
 */
@Composable
fun CalendarYearHeatmap(
    months: List<HeatMonth>,
    modifier: Modifier = Modifier,
    selectedMonth: Int? = null,
    onSelectMonth: ((Int) -> Unit)? = null,
) {
    val colors = MonetaTheme.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.space3),
        modifier = modifier.fillMaxWidth(),
    ) {
        // The index is attached before chunking so that each month keeps its 0-based position in
        // the whole list. That position is what selectedMonth is compared with and what
        // onSelectMonth receives.
        months.withIndex().chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.space2)) {
                row.forEach { (monthIdx, month) ->
                    val selected = monthIdx == selectedMonth
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(MtShapes.xs)
                            .then(
                                if (onSelectMonth != null) {
                                    // The whole mini month, name and grid together, is one tap
                                    // target.
                                    Modifier.clickable(role = Role.Button) { onSelectMonth(monthIdx) }
                                } else {
                                    Modifier
                                }
                            )
                            .clearAndSetSemantics {
                                // Only the month name is announced; the heat levels of its days
                                // are not exposed to accessibility.
                                contentDescription = month.name
                                this.selected = selected
                            },
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            month.name,
                            style = MonetaTheme.typography.labelSmall.copy(
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            ),
                            color = if (selected) colors.onSurface else colors.onSurfaceVariant,
                            maxLines = 1,
                        )
                        // Mini month grid, 7 columns; each cell is a MiniCell.
                        val cells: List<HeatLevel?> = List(month.leadingBlanks) { null } + month.levels
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // The cell index counts the leading blanks too, which is why the day
                            // number below subtracts them.
                            cells.withIndex().chunked(7).forEach { week ->
                                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                    week.forEach { (ci, level) ->
                                        if (level == null) {
                                            // The 9dp size matches the MiniCell size so that
                                            // blanks keep the grid aligned.
                                            Spacer(Modifier.size(9.dp))
                                        } else {
                                            // Turns the cell index into a 1-based day number. For
                                            // example, with leadingBlanks = 3, ci = 3 gives day 1
                                            // and ci = 10 gives day 8.
                                            val dayIdx = ci - month.leadingBlanks + 1
                                            // A null futureFromDay means no day is future. With
                                            // futureFromDay = 15, days 15 onward are drawn as
                                            // outlines only.
                                            MiniCell(
                                                level = level,
                                                future = month.futureFromDay?.let { dayIdx >= it } == true,
                                                size = 9.dp,
                                                shape = YearCellShape,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Pads a last row that has fewer than four months so each mini grid keeps a
                // quarter of the width.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Legend for the heat colour scale, with an optional trailing [note]. */
@Composable
fun HeatScale(modifier: Modifier = Modifier, note: String? = null) {
    val colors = MonetaTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = modifier.fillMaxWidth(),
    ) {
        // This label and the one after the swatches frame the scale from its lowest level to its
        // highest.
        Text("меньше", style = MonetaTheme.typography.bodySmall, color = colors.onSurfaceVariant)
        // NONE is left out because its fill is transparent and would show nothing.
        listOf(HeatLevel.L1, HeatLevel.L2, HeatLevel.L3, HeatLevel.L4, HeatLevel.MAX).forEach { level ->
            Box(
                Modifier
                    .size(14.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(level.fill()),
            )
        }
        Text("больше", style = MonetaTheme.typography.bodySmall, color = colors.onSurfaceVariant)
        if (note != null) {
            // The weighted spacer takes up the leftover width, pushing the note to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            Text(
                note.withCurrencyGlyphs(),
                style = MonetaTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
                maxLines = 1,
            )
        }
    }
}

/**
 * The bars are flat at the start edge and rounded at the end, so they appear to grow out of the
 * label column.
 */
private val WeekdayBarShape = RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp)

/**
 * Horizontal bars, each scaled to the largest value; the bar flagged
 * [WeekdayBar.isMax] is drawn at full opacity, the others faded.
 */
@Composable
fun WeekdayBars(bars: List<WeekdayBar>, modifier: Modifier = Modifier) {
    val colors = MonetaTheme.colors
    // An empty list or a largest value of zero or less falls back to 1, which avoids dividing by
    // zero. In that case every bar gets a fraction of zero or less, clamped to zero.
    val max = (bars.maxOfOrNull { it.value } ?: 0L).takeIf { it > 0 } ?: 1L
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.space2),
        modifier = modifier.fillMaxWidth(),
    ) {
        bars.forEach { bar ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
            ) {
                // The fixed 24dp label width makes every bar track start at the same x position.
                Text(
                    bar.label,
                    modifier = Modifier.width(24.dp),
                    style = MonetaTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(WeekdayBarShape)
                        .background(colors.surfaceContainerHighest),
                ) {
                    // For example, a value of 300 with a max of 1200 gives 0.25. Negative values
                    // clamp to 0, so an empty track is shown.
                    val frac = (bar.value.toFloat() / max).coerceIn(0f, 1f)
                    // The fill sits inside the full-width track, which stays visible behind it as
                    // the unfilled remainder.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(frac)
                            .fillMaxHeight()
                            .clip(WeekdayBarShape)
                            .alpha(if (bar.isMax) 1f else 0.55f)
                            .background(MonetaTheme.extendedColors.chartExpense),
                    )
                }
                // The fixed width, end alignment and tabular digits ("tnum") line up the amounts
                // in a column on their right edge.
                Text(
                    bar.amountText.withCurrencyGlyphs(),
                    modifier = Modifier.width(64.dp),
                    style = MonetaTheme.typography.bodySmall.copy(
                        fontWeight = if (bar.isMax) FontWeight.SemiBold else FontWeight.Normal,
                        fontFeatureSettings = "tnum",
                    ),
                    color = colors.onSurface,
                    textAlign = TextAlign.End,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}
