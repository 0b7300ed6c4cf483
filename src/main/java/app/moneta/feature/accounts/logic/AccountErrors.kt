package app.moneta.feature.accounts.logic

import app.moneta.core.model.common.DomainException

/**
 * Перевод ошибок домена при сохранении и удалении счёта в текст для экрана.
 */
object AccountErrors {
    /**
     * Shared by forSave and forDelete. Both when blocks have no else branch, so every
     * DomainException subtype needs its own message in each function, or they stop compiling.
     */
    const val NOT_FOUND = "Счёт не найден"

    /**
     * Сообщение для неудачного сохранения счёта (создание/правка).
     * [DomainException.Conflict] означает смену валюты у счёта с операциями.
     */
    fun forSave(error: DomainException): String = when (error) {
        is DomainException.NotFound -> NOT_FOUND
        is DomainException.Conflict -> "Валюту нельзя сменить: у счёта " +
                "есть операции. Заведите новый счёт в нужной валюте."
        is DomainException.InvalidInput -> "Проверьте поля счёта"
    }

    /**
     * Сообщение для неудачного удаления счёта. [DomainException.Conflict]
     * означает, что на счёт ссылаются операции.
     */
    fun forDelete(error: DomainException): String = when (error) {
        is DomainException.NotFound -> NOT_FOUND
        is DomainException.Conflict -> "Счёт нельзя удалить: на него " +
                "ссылаются операции. Его можно скрыть."
        is DomainException.InvalidInput -> "Проверьте поля счёта"
    }
}
