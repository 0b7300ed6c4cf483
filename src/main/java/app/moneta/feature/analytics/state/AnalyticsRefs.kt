package app.moneta.feature.analytics.state

import app.moneta.core.designsystem.component.RowAvatar
import app.moneta.core.designsystem.mapping.categoryPath
import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.tag.Tag
import app.moneta.core.model.tag.TagId

/**
 * Справочники категорий, счетов, плательщиков и тегов для аналитики, собранные в словари по id.
 */
class AnalyticsRefs(
    categories: List<Category>,
    accounts: List<Account>,
    payees: List<Payee>,
    tags: List<Tag>,
) {
    /**
     * associateBy keeps the last element for a duplicate id, here and in the maps below.
     */
    val categoriesById: Map<CategoryId, Category> = categories.associateBy { it.id }
    val accountsById: Map<AccountId, Account> = accounts.associateBy { it.id }
    val payeesById: Map<PayeeId, Payee> = payees.associateBy { it.id }

    /** Теги, упорядоченные по имени без учёта регистра. */
    val tags: List<Tag> = tags.sortedBy { it.name.lowercase() }
    /**
     * Here `tags` is the constructor parameter, not the sorted property. With duplicate ids, the
     * last one in input order wins.
     */
    val tagsById: Map<TagId, Tag> = tags.associateBy { it.id }

    /** Имя категории; для пустого, системного или неизвестного id — [UNCATEGORIZED_NAME]. */
    fun categoryName(id: CategoryId?): String {
        // UNCATEGORIZED is checked before the lookup, so a stored category with that id never
        // supplies its name.
        if (id == null || id == CategoryId.UNCATEGORIZED) return UNCATEGORIZED_NAME
        return categoriesById[id]?.name ?: UNCATEGORIZED_NAME
    }

    /**
     * Полный путь категории, построенный [categoryPath]. Тот же фолбэк в [UNCATEGORIZED_NAME], что и
     * у [categoryName].
     */
    fun categoryPathName(id: CategoryId?): String {
        if (id == null || id == CategoryId.UNCATEGORIZED) return UNCATEGORIZED_NAME
        val cat = categoriesById[id] ?: return UNCATEGORIZED_NAME
        // categoryPath can return null even for a known category, and that case also falls back.
        return categoryPath(cat, categoriesById) ?: UNCATEGORIZED_NAME
    }

    /**
     * Аватар категории (иконка и цвет) через [categoryVisualOf]; для пустого, системного или
     * неизвестного id — [UNCATEGORIZED_ICON] и [CategoryColor.Graphite].
     */
    fun avatar(id: CategoryId?): RowAvatar =
        when {
            id == null || id == CategoryId.UNCATEGORIZED ->
                RowAvatar(UNCATEGORIZED_ICON, CategoryColor.Graphite)

            else ->
                categoriesById[id]?.let {
                    val visual = categoryVisualOf(it, categoriesById)
                    RowAvatar(visual.icon, visual.color)
                } ?: RowAvatar(UNCATEGORIZED_ICON, CategoryColor.Graphite)
        }

    /**
     * A null id and an unknown id both give null here, with no fallback name, unlike categoryName.
     */
    fun accountName(id: AccountId?): String? = id?.let { accountsById[it]?.name }

    fun payeeName(id: PayeeId?): String? = id?.let { payeesById[it]?.name }

    /** Имя тега. Неизвестный id -> `null`, как и в [payeeName]. */
    fun tagName(id: TagId?): String? = id?.let { tagsById[it]?.name }

    companion object {
        /** Имя для строк с неустановленной или удалённой категорией. */
        const val UNCATEGORIZED_NAME: String = "Без категории"

        /** Иконка для строк с неустановленной или удалённой категорией. */
        const val UNCATEGORIZED_ICON: String = "help"
    }
}
