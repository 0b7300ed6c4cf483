/*
 * Lists the three reasons CategoryForm.validate can reject a form, each carrying its user-facing
 * message in text.
 */
package app.moneta.feature.categories.logic

/** Why a [CategoryForm] is invalid. */
enum class CategoryFormError(val text: String) {
    NoName("Введите название"),
    ParentIsSelf("Категория не может быть подкатегорией самой себя"),
    ParentNotAllowed("Родитель должен быть категорией верхнего уровня того же вида"),
}
