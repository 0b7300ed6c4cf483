/*
 * Defines three composable icon lambdas for the budget screen: a back arrow, and left and right
 * chevrons for stepping between months, each drawn through MtIcon.
 */
package app.moneta.feature.budget.ui

import androidx.compose.runtime.Composable

import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme

internal val backIcon: @Composable () -> Unit = { MtIcon("arrow_back", contentDescription = "Назад", tint = MonetaTheme.colors.onSurface)}

/**
 * Both month chevrons use onSurfaceVariant, unlike the back arrow's onSurface.
 */
internal val previousMonthIcon: @Composable () -> Unit = { MtIcon("chevron_left", contentDescription = "Предыдущий месяц", tint = MonetaTheme.colors.onSurfaceVariant)}

internal val nextMonthIcon: @Composable () -> Unit = { MtIcon("chevron_right", contentDescription = "Следующий месяц", tint = MonetaTheme.colors.onSurfaceVariant)}
