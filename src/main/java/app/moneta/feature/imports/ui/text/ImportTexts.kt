/*
 * Holds the Russian user-facing strings for the screen that imports data from the Дзен-мани
 * service. Fixed labels are constants on one object. Texts that depend on an import's outcome are
 * picked by extension functions on the entity, skip-reason, warning, fetch-error and failure
 * enums. Each of those functions is a `when` expression with no else branch, so adding a constant
 * to any of those enums breaks compilation until a matching string is added here. Everything is
 * internal, so only code in the same module can use these texts.
 */
package app.moneta.feature.imports.ui.text

import app.moneta.feature.imports.FetchErrorUi
import app.moneta.feature.imports.ImportFailure
import app.moneta.imports.zenmoney.model.EntityKind
import app.moneta.imports.zenmoney.model.ImportWarningKind
import app.moneta.imports.zenmoney.model.SkipReason

/**
 * Plain const strings, ordered roughly as the screen flow reads: token input, starting the import,
 * choosing recurring rules, then the result summary and retry.
 */
internal object ImportTexts {
    const val SCREEN_TITLE = "Импорт из Дзен-мани"
    const val BACK = "Назад"

    const val PASTE_TOKEN = "Вставить из буфера"
    const val SHOW_TOKEN = "Показать токен"
    const val HIDE_TOKEN = "Скрыть токен"
    /**
     * This is only a promise in words: nothing in this file makes the stored token apply when the
     * field is empty. Keep the text in step with whatever code does that.
     */
    const val SAVED_TOKEN_HINT = "Сохранённый токен будет использован, если поле пустое"
    const val FORGET_TOKEN = "Забыть токен"
    const val DONE = "Готово"

    const val START_IMPORT = "Начать импорт"

    const val CONTINUE_WITHOUT_RULES = "Продолжить без правил"

    const val SELECT_ALL = "Выбрать все"
    const val CLEAR_ALL = "Снять все"
    const val CANCEL = "Отмена"

    const val RULES_TITLE = "Регулярные операции"
    const val RULES_NOTICE =
        "После загрузки покажем правила регулярных операций — вы выберете, " +
            "какие перенести."
    /**
     * States that selected rules become scheduled operations posted only on confirmation and kept
     * out of budget envelopes. The BUDGET_INCLUDES_PLANNED warning below says the same about
     * envelopes, so edit both together.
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
    /**
     * Promises the user that repeating the import will not duplicate data. SUMMARY_STATUS_NOTE and
     * the WRITE_FAILED text make the same promise.
     */
    const val SUMMARY_RATES_UNAVAILABLE =
        "Историю курсов валют загрузить не удалось. Повторите импорт позже — " +
            "данные не задублируются"

    const val SUMMARY_BALANCE_MISMATCH =
        "Баланс не сошёлся с Дзен-мани"
    const val NOTE_UPDATED = "обновлено"
    const val NOTE_UNCHANGED = "без изменений"
    const val NOTE_DELETED_HERE = "вы удалили здесь — не восстановлено"
    /**
     * Already carries its own parentheses, so a caller appending it only needs a separating space.
     */
    const val NOTE_REFERENCE_ALLOCATIONS = "из них справочно"
    const val NOTE_REFERENCE_ALLOCATIONS_SUFFIX = "(прошлые месяцы)"

    const val RETRY = "Повторить"

    const val ACCOUNT_WITHOUT_NAME = "Счёт без названия"
}

/**
 * Gives a plural section heading per entity kind; for example, ACCOUNT gives "Счета". RECURRING
 * repeats the wording of RULES_TITLE as a separate literal, so changing one does not change the
 * other.
 */
internal fun EntityKind.title(): String = when (this) {
    EntityKind.ACCOUNT -> "Счета"
    EntityKind.CATEGORY -> "Категории"
    EntityKind.LABEL -> "Метки"
    EntityKind.PAYEE -> "Получатели"
    EntityKind.OPERATION -> "Операции"
    EntityKind.ALLOCATION -> "Бюджеты"
    EntityKind.RECURRING -> "Регулярные операции"
}

/**
 * Maps a skip reason to one summary line, phrased for a group of skipped records. The entity
 * argument matters only for ACCOUNT_CURRENCY_LOCKED; every other branch ignores it.
 */
internal fun SkipReason.text(entity: EntityKind): String = when (this) {
    SkipReason.ZEN_DELETED -> "Удалены в Дзен-мани — здесь их и не было"
    SkipReason.ACCOUNT_DELETED_LOCALLY -> "Счёт удалён здесь — по нему ничего не переносится"
    SkipReason.ACCOUNT_NOT_IMPORTED -> "Счёт не перенесён, поэтому не перенесены и его записи"
    SkipReason.CATEGORY_DELETED_LOCALLY -> "Категория удалена здесь"
    SkipReason.COUNTERPARTY_MISSING -> "Долг без контрагента — не с кем связать"
    SkipReason.COUNTERPARTY_DELETED_LOCALLY -> "Контрагент долга удалён здесь"
    SkipReason.UNSUPPORTED_SHAPE -> "Запись такого вида пока не поддерживается"
    SkipReason.CURRENCY_MISMATCH -> "Валюта суммы не совпадает с валютой счёта"
    SkipReason.UNKNOWN_INSTRUMENT -> "Неизвестная валюта"
    SkipReason.INVALID_AMOUNT -> "Некорректная сумма"
    SkipReason.BUDGET_ZERO -> "Пустые строки бюджета (нулевые суммы)"
    SkipReason.BUDGET_INCOME_NOT_MOVED -> "Плановые доходы — доход и так попадает в «Свободные»"
    SkipReason.BUDGET_TOTAL_ROW -> "Общий бюджет месяца — здесь итог считается сам"
    SkipReason.BUDGET_NO_CATEGORY -> "Бюджет без категории или с неперенесённой категорией"
    SkipReason.BUDGET_BEFORE_HISTORY -> "Месяцы до первой операции"
    SkipReason.BUDGET_USER_VALUE_KEPT -> "Сумму в конверте вы задали здесь — оставлена ваша"
    SkipReason.REMINDER_NOT_SELECTED -> "Не отмечены при выборе"
    SkipReason.REMINDER_ONE_TIME -> "Разовые напоминания — переносятся только повторяющиеся"
    SkipReason.LOCAL_EDIT_NEWER -> "Вы изменили их здесь позже — оставлена ваша версия"
    // Under OPERATION the text says the account's operations were not moved. Under any other kind,
    // such as ACCOUNT, it says the account was left as it is, so the same reason reads correctly
    // under each heading.
    SkipReason.ACCOUNT_CURRENCY_LOCKED -> when (entity) {
        EntityKind.OPERATION ->
            "Операции счёта не перенесены: валюта счёта в Дзен-мани другая, " +
                "а здесь по нему уже есть операции"
        else ->
            "Валюта счёта в Дзен-мани другая, а здесь по нему уже есть операции — оставлен как есть"
    }
    SkipReason.ACCOUNT_KEPT_LOCAL ->
        "Счёт уже есть здесь — импорт существующие счета не меняет"
    SkipReason.BUDGET_CURRENCY_DIFFERS ->
        "Бюджет в валюте, отличной от основной"
    SkipReason.RECORD_REJECTED ->
        "Не прошли проверку при записи"
}

/**
 * Takes no arguments, since none of these warning texts names a count or an entity kind.
 */
internal fun ImportWarningKind.text(): String = when (this) {
    ImportWarningKind.MAIN_CURRENCY_DIFFERS ->
        "Основная валюта здесь отличается от Дзен-мани — оставлена ваша"
    ImportWarningKind.BUDGET_INCLUDES_PLANNED ->
        "В Дзен-мани бюджет включал плановые операции. В конверты перенесены только " +
            "вписанные суммы, регулярные показываются справочно"
    ImportWarningKind.LOAN_TERMS_INCOMPLETE ->
        "У вкладов и кредитов не хватает параметров — проверьте их в счетах"
    ImportWarningKind.AMOUNTS_ROUNDED ->
        "Суммы с лишними знаками после запятой округлены"
    ImportWarningKind.REMINDER_POINTS_IGNORED ->
        "В правилах регулярных операций перенесено только основное расписание, " +
            "дополнительные дни повтора — нет"
    ImportWarningKind.RECURRING_LINK_ONLY_ON_CREATE ->
        "Связь с регулярным правилом ставится только новым операциям, " +
            "у уже перенесённых она не менялась"
    ImportWarningKind.TRANSFER_TAGS_AS_LABELS ->
        "Переводы с учётных счетов в бюджет: теги стали метками, категория не ставится"
}

/**
 * Only UNAUTHORIZED tells the user to check or replace the token. The other errors point to the
 * connection or to trying again later.
 */
internal fun FetchErrorUi.text(): String = when (this) {
    FetchErrorUi.UNAUTHORIZED ->
        "Дзен-мани не принял токен. Проверьте, что он скопирован целиком, " +
            "или получите новый"
    FetchErrorUi.NETWORK ->
        "Нет связи с Дзен-мани. Проверьте интернет и попробуйте ещё раз"
    FetchErrorUi.SERVER ->
        "Сервер Дзен-мани ответил ошибкой. Попробуйте позже"
    FetchErrorUi.INVALID_RESPONSE ->
        "Не удалось разобрать ответ Дзен-мани. Попробуйте позже"
}

/**
 * The title here and the text in the next function are two separate exhaustive maps over the same
 * enum, so a new failure constant needs a branch in both.
 */
internal fun ImportFailure.title(): String = when (this) {
    ImportFailure.PREPARE_FAILED -> "Не удалось подготовить импорт"
    ImportFailure.WRITE_FAILED -> "Импорт прервался"
}

internal fun ImportFailure.text(): String = when (this) {
    ImportFailure.PREPARE_FAILED ->
        "Данные из Дзен-мани загрузились, но разобрать их не вышло. Попробуйте ещё раз."
    // Tells the user that a repeat fills in what the interrupted write left out, without
    // duplicates. Nothing in this file provides that behaviour; it only describes it.
    ImportFailure.WRITE_FAILED ->
        "Часть данных уже перенесена. Повторите — недостающее допишется без дублей."
}
