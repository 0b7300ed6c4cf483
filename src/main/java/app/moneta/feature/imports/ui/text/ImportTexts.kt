package app.moneta.feature.imports.ui.text

/**
 * Screen strings are const vals, so Kotlin copies each value into every place that uses it. After
 * an edit, rebuild those callers, and build values only from literals or other constants.
 */
internal object ImportTexts {
    const val SCREEN_TITLE = "Импорт из Дзен-мани"
    const val BACK = "Назад"

    const val PASTE_TOKEN = "Вставить из буфера"
    const val SHOW_TOKEN = "Показать токен"
    const val HIDE_TOKEN = "Скрыть токен"
    const val SAVED_TOKEN_HINT = "Сохранённый токен будет использован, если поле пустое"
    const val FORGET_TOKEN = "Забыть токен"
    const val DONE = "Готово"

    const val START_IMPORT = "Начать импорт"

    const val CONTINUE_WITHOUT_RULES = "Продолжить без правил"

    const val SELECT_ALL = "Выбрать все"
    const val CLEAR_ALL = "Снять все"
    const val CANCEL = "Отмена"

    const val RULES_TITLE = "Регулярные операции"
    /**
     * The + joins run at compile time, so the value stays a constant. Each split piece ends with a
     * space so the joined words don't run together.
     */
    const val RULES_NOTICE =
        "После загрузки покажем правила регулярных операций — вы выберете, " +
            "какие перенести."
    /**
     * Keep the trailing space on every piece except the last when rewording.
     */
    const val RULES_INTRO =
        "Отмеченные правила станут регулярными операциями: они видны в ленте " +
            "как запланированные и проводятся только вашим подтверждением. В " +
            "конверты бюджета они не входят — у конверта показываются " +
            "справочно. Будущие напоминания Дзен-мани не переносятся, уже " +
            "проведённые пришли обычными операциями."

    const val SUMMARY_STATUS = "Импорт завершён"
    const val SUMMARY_STATUS_NOTE =
        "Повторный импорт подтянет только новое, без дублей."
    const val SUMMARY_TOKEN_NOT_SAVED =
        "Токен не удалось сохранить на устройстве — в следующий раз введите его снова"

    const val SUMMARY_TRANSFERRED = "Перенесено"
    const val SUMMARY_TRANSFERRED_COLUMN = "новых"
    const val SUMMARY_SKIPPED = "Не перенесено"

    const val SUMMARY_NOTICES = "Обратите внимание"
    const val SUMMARY_OPERATIONS_WITHOUT_CATEGORY =
        "Операции перенесены без категории: категорию вы удалили здесь"

    const val SUMMARY_RATES = "Курсы валют"
    const val SUMMARY_RATES_LOADED = "история загружена"
    const val SUMMARY_RATES_UNAVAILABLE =
        "Историю курсов валют загрузить не удалось. Повторите импорт позже — " +
            "данные не задублируются"

    const val SUMMARY_BALANCE_MISMATCH =
        "Баланс не сошёлся с Дзен-мани"
    const val NOTE_UPDATED = "обновлено"
    const val NOTE_UNCHANGED = "без изменений"
    const val NOTE_DELETED_HERE = "вы удалили здесь — не восстановлено"
    const val NOTE_REFERENCE_ALLOCATIONS = "из них справочно"
    const val NOTE_REFERENCE_ALLOCATIONS_SUFFIX = "(прошлые месяцы)"

    const val RETRY = "Повторить"

    const val ACCOUNT_WITHOUT_NAME = "Счёт без названия"
}
