/*
 * Holds a composable back-arrow icon for the allocate screen, tinted with the theme's onSurface
 * color.
 */
package app.moneta.feature.budget.ui

import androidx.compose.runtime.Composable

import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme

/**
 * The lambda reads MonetaTheme only when invoked during composition.
 */
internal val backToBudgetIcon: @Composable () -> Unit = { MtIcon("arrow_back", contentDescription = "Назад к бюджету", tint = MonetaTheme.colors.onSurface)}
