/*
 * Defines the rows of the import progress list and their captions. Each row shows a title, an
 * optional note (null means no second line) and a separate caption for while it runs. It also
 * lists the ImportStage values it covers, so one row can stand for several stages. ACCOUNTS, for
 * example, covers both SETTINGS and ACCOUNTS, and CATEGORIES covers CATEGORIES and LABELS.
 */
package app.moneta.feature.imports.ui.model

import app.moneta.imports.zenmoney.model.ImportStage

/**
 * Строка прогресса импорта: заголовок, пометка, надпись во время выполнения
 * и стадии импорта, к которым она относится.
 */
internal enum class StepRow(
    val title: String,
    val note: String?,
    val activeTitle: String,
    val stages: List<ImportStage>,
) {
    /**
     * LOAD lists no stages, so a lookup by ImportStage never lands on this row.
     */
    LOAD(
        title = "Данные из Дзен-мани",
        note = "полная выгрузка",
        activeTitle = "Загружаем данные из Дзен-мани",
        stages = emptyList(),
    ),
    /**
     * SETTINGS is grouped under this row, which is why its note mentions the budget's main
     * currency.
     */
    ACCOUNTS(
        title = "Счета",
        note = "и основная валюта бюджета",
        activeTitle = "Переносим счета",
        stages = listOf(ImportStage.SETTINGS, ImportStage.ACCOUNTS),
    ),
    CATEGORIES(
        title = "Категории и метки",
        note = null,
        activeTitle = "Переносим категории и метки",
        stages = listOf(ImportStage.CATEGORIES, ImportStage.LABELS),
    ),
    PAYEES(
        title = "Получатели",
        note = "магазины, кафе, люди",
        activeTitle = "Переносим получателей",
        stages = listOf(ImportStage.PAYEES),
    ),
    RECURRING(
        title = "Правила регулярных",
        note = "на ваш выбор",
        activeTitle = "Переносим правила регулярных",
        stages = listOf(ImportStage.RECURRING),
    ),
    OPERATIONS(
        title = "Операции",
        note = null,
        activeTitle = "Переносим операции",
        stages = listOf(ImportStage.OPERATIONS),
    ),
    ALLOCATIONS(
        title = "Бюджеты",
        note = "вписанные суммы → распределено в конверты",
        activeTitle = "Переносим бюджеты",
        stages = listOf(ImportStage.ALLOCATIONS),
    ),
    RATES(
        title = "Курсы валют",
        note = "история для пересчёта",
        activeTitle = "Загружаем курсы валют",
        stages = listOf(ImportStage.RATES),
    ),
    BALANCE_CHECK(
        title = "Проверка балансов",
        note = "сверка с Дзен-мани",
        activeTitle = "Проверяем балансы",
        stages = listOf(ImportStage.BALANCE_CHECK),
    ),
}
