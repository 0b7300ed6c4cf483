/*
 * Gives the key of the tag at an index by applying key to items[index].
 */
package app.moneta.feature.operations.picker

import app.moneta.feature.operations.picker.logic.TagItem

private class TagItemKeyAt(private val key: (TagItem) -> Any, private val items: List<TagItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
