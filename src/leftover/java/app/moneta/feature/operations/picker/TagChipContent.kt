/*
 * Shows a tag as a chip labelled with its name; the chip color comes from tagColorOf applied to
 * the tag id, not to the name.
 */
package app.moneta.feature.operations.picker

import androidx.compose.runtime.Composable

import app.moneta.core.designsystem.component.MtTagChip
import app.moneta.core.designsystem.mapping.tagColorOf
import app.moneta.feature.operations.picker.logic.TagItem

private class TagChipContent(private val tag: TagItem) {
    @Composable
    fun Content() { MtTagChip(tag.name, tagColorOf(tag.id)) }
}
