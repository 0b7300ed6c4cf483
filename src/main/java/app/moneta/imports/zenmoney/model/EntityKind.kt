package app.moneta.imports.zenmoney.model

/** Типы сущностей для сводки импорта. */
enum class EntityKind { ACCOUNT, CATEGORY, LABEL, PAYEE, OPERATION, ALLOCATION, RECURRING }
