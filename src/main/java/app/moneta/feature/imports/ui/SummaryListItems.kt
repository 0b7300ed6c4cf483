/*
 * Holds the summary list's lazy-item content as stored lambdas: a status block, two section
 * headers and a spacer. Because they are vals on an object, each lambda exists once and can be
 * passed to the list's items unchanged on every composition.
 */
package app.moneta.feature.imports.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.moneta.core.designsystem.component.ListHeader
import app.moneta.core.designsystem.theme.Spacing

/**
 * Lazy-item content lambdas for the summary list.
 */
internal object SummaryListItems {
    val statusBlockItem: @Composable LazyItemScope.() -> Unit = { StatusBlock() }

    /**
     * The header for transferred entries, with a trailing label counting them as new.
     */
    val transferredHeaderItem: @Composable LazyItemScope.() -> Unit =
        { ListHeader(title = "Перенесено", trailing = "новых") }

    /**
     * This header has no trailing label.
     */
    val attentionHeaderItem: @Composable LazyItemScope.() -> Unit =
        { ListHeader(title = "Обратите внимание") }

    /**
     * Vertical gap sized by Spacing.space4.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(Spacing.space4)) }
}
