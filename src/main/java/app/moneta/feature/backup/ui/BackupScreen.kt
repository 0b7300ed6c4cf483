/*
 * Shows the local backup screen: a top app bar titled for backups with a back button, and the
 * backup section placed in a scrolling column below it. The route function gets a BackupViewModel
 * from Koin and passes navigation back and the section to BackupContent, which lays them out.
 */
package app.moneta.feature.backup.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.navigation.Navigator
import app.moneta.feature.backup.settings.BackupViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * Route-экран бэкапа: оборачивает [BackupSection] в Scaffold с кнопкой
 * «Назад». [BackupViewModel] достаётся из Koin.
 */
@Composable
fun BackupRouteScreen(navigator: Navigator) {
    // koinViewModel ties the model to the current ViewModelStoreOwner, so it outlives
    // recompositions of this screen.
    val model: BackupViewModel = koinViewModel()

    BackupContent(
        onBack = navigator::navigateBack,
        backupSection = { BackupSection(model) },
    )
}

/**
 * Takes the section as a composable slot, so this layout needs no view model or navigator.
 */
@Composable
fun BackupContent(
    onBack: () -> Unit,
    backupSection: @Composable () -> Unit,
) {
    // The same theme colors fill the bar, the page background and the icon tint, so they match.
    val colors = MonetaTheme.colors

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Локальный бэкап") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        MtIcon("arrow_back", contentDescription = "Назад", tint = colors.onSurface)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colors.surface,
                ),
            )
        },
        containerColor = colors.surface,
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(bottom = Spacing.space4),
        ) {
            // The Scaffold's inner padding comes before verticalScroll, so the scroll area starts
            // below the top bar. The bottom padding comes after it, so that space sits at the end
            // of the scrolled content.
            backupSection()
        }
    }
}
