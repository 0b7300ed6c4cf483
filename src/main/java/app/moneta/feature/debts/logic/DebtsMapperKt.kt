@file:JvmName("DebtsMapperKt")

package app.moneta.feature.debts.logic

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import kotlin.math.abs
import kotlin.uuid.Uuid

/**
 * A blank or whitespace-only name gives "?".
 */
fun avatarInitial(name: String): String = name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"

/** Стабильный цвет аватара из [CategoryColor] по [id]. */
fun avatarColor(id: Uuid): CategoryColor =
    CategoryColor.entries[abs(id.hashCode() % CategoryColor.entries.size)]

/**
 * The sign is discarded, so callers must phrase direction themselves.
 */
fun money(minor: Long, currency: CurrencyCode): String =
    Money(abs(minor), currency).formatAmount(AmountSign.None)
