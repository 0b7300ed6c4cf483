/*
 * Formats debt-row details: an avatar letter from a name, an avatar colour from a payee id, and
 * unsigned amount text.
 */
@file:JvmName("DebtsMapperKt")

package app.moneta.feature.debts.logic

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.payee.PayeeId
import kotlin.math.abs

/**
 * Leading spaces are trimmed, so "  bob" gives "B", and an empty or blank name gives "?".
 */
fun avatarInitial(name: String): String = name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"

/** Стабильный цвет аватара из [CategoryColor] по [id]. */
fun avatarColor(id: PayeeId): CategoryColor =
    CategoryColor.entries[abs(id.hashCode() % CategoryColor.entries.size)]

/**
 * Both abs and AmountSign.None drop the sign, so -1500 and 1500 minor units render identically.
 */
fun money(minor: Long, currency: CurrencyCode): String =
    formatAmount(Money(abs(minor), currency), AmountSign.None)
