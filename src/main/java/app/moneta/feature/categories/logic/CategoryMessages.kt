package app.moneta.feature.categories.logic

import app.moneta.core.model.common.DomainException

/**
 * Человеческие тексты ошибок управления структурой категорий и тегов.
 *
 * Домен возвращает типизированный [DomainException]; здесь он переводится в осмысленное
 * сообщение с учётом контекста (категория под категорию / тег), чтобы экран сообщал *почему*,
 * а не только «ошибка». Ветки `when` по sealed-варианту исчерпаны — компилятор
 * страхует от тихого пропуска нового случая.
 */
object CategoryMessages {

    /**
     * Shared by saveCategory when there is no parent and by saveTag for InvalidInput, so an
     * invalid category or tag name shows the same text on both tabs. Changing it changes both. As
     * a const val it is inlined into callers at compile time, so other modules pick up a new text
     * only after they are recompiled.
     */
    const val ENTER_NAME: String = "Введите название"

    /** Ошибка сохранения категории/подкатегории. [hasParent] — создаётся ли она под категорией. */
    fun saveCategory(error: DomainException, hasParent: Boolean): String = when (error) {
        is DomainException.Conflict ->
            if (hasParent) {
                "У категории есть подкатегории — она может быть только верхнего уровня"
            } else {
                "Категорию нельзя изменить"
            }

        is DomainException.InvalidInput ->
            if (hasParent) "Подкатегории бывают только одного уровня" else ENTER_NAME

        is DomainException.NotFound -> "Категория уже удалена"
    }

    /** Ошибка удаления/архивации категории. */
    fun deleteCategory(error: DomainException): String = when (error) {
        is DomainException.Conflict ->
            "Категорию нельзя удалить: в ней есть операции или подкатегории. Её можно отправить в архив."

        is DomainException.NotFound -> "Категория уже удалена"

        is DomainException.InvalidInput -> "Не удалось удалить категорию"
    }

    /** Ошибка сохранения тега. */
    fun saveTag(error: DomainException): String = when (error) {
        is DomainException.InvalidInput -> ENTER_NAME
        is DomainException.NotFound -> "Метка уже удалена"
        is DomainException.Conflict -> "Не удалось сохранить метку"
    }

    /** Ошибка удаления тега. */
    fun deleteTag(error: DomainException): String = when (error) {
        is DomainException.Conflict ->
            "Метку нельзя удалить: она стоит на операциях. Её можно скрыть."

        is DomainException.NotFound -> "Метка уже удалена"
        is DomainException.InvalidInput -> "Не удалось удалить метку"
    }
}
