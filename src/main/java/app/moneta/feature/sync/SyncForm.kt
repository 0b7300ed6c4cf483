package app.moneta.feature.sync

/** Форма подключения: создать семью или присоединиться к ней. */
enum class SyncForm { Create, Join }
