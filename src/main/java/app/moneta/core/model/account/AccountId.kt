package app.moneta.core.model.account

import kotlin.uuid.Uuid

/** Inline value class — carries no runtime cost vs. raw [Uuid] but keeps types distinct at compile time. */
@JvmInline
value class AccountId(val value: Uuid)
