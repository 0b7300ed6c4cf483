/*
 * Typed UUID wrapper for category ids, with one fixed uncategorized constant.
 */
package app.moneta.core.model.category

import kotlin.jvm.JvmInline
import kotlin.uuid.Uuid

@JvmInline
value class CategoryId(
    val value: Uuid
) {
    companion object {
        val UNCATEGORIZED: CategoryId =
            CategoryId(Uuid.parse("00000000-0000-0000-0000-000000000001"))
    }
}
