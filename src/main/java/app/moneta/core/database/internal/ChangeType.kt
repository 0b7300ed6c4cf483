package app.moneta.core.database.internal

/**
 * Тип записи в change-log. Хранится в виде имени перечисления, поэтому порядок
 * объявления безопасен.
 */
internal enum class ChangeType { CREATE, UPDATE, DELETE }
