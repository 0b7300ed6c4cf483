/*
 * Builds the settings screen, which has sections for data, budget and currencies, family sync,
 * backup, appearance and app actions. SettingsScreen collects several ViewModel flows and turns
 * them into plain values and nullable callbacks. It passes them to SettingsContent, where a null
 * callback hides or disables the matching row. SettingsScreen also relays the ViewModel's link
 * requests to the platform URI handler and owns the sign-in dialog flag. SettingsContent keeps its
 * own saveable flags for the currency sheet, the theme sheet and the pending-currency
 * confirmation, and draws those overlays after the Scaffold.
 */
package app.moneta.feature.backup.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.common.AppUpdateRow
import app.moneta.core.model.common.RowProgress
import app.moneta.core.model.common.RowTone
import app.moneta.core.model.common.SyncSummaryLine
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.navigation.CategoriesRoute
import app.moneta.core.navigation.CurrenciesRoute
import app.moneta.core.navigation.ImportRoute
import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.SyncRoute
import app.moneta.feature.backup.settings.BackupViewModel
import app.moneta.feature.backup.settings.SettingsUiState
import app.moneta.feature.backup.settings.SettingsViewModel
import app.moneta.feature.backup.settings.ThemeMode
import app.moneta.feature.backup.ui.format.categoriesSubtitle
import app.moneta.feature.backup.ui.format.currencyLabel
import app.moneta.feature.backup.ui.format.importSubtitle
import app.moneta.feature.backup.ui.format.ratesSubtitle
import app.moneta.feature.backup.ui.format.themeModeLabel
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import org.koin.compose.viewmodel.koinViewModel

/**
 * Settings hub. [SettingsContent] is pure presentation — no ViewModel, no
 * navigator; [SettingsScreen] wires the real navigation and side effects
 * (opening links, the sign-in approval dialog) around it.
 */
@Composable
fun SettingsScreen(navigator: Navigator) {
    // Both ViewModels come from Koin. The backup one is used only inside the backupSection slot
    // passed down below.
    val viewModel = koinViewModel<SettingsViewModel>()
    val backupViewModel = koinViewModel<BackupViewModel>()
    // Each flow is read through collectAsState, so any new emission recomposes this screen with
    // the latest value.
    val state by viewModel.state.collectAsState()
    val updateRow by viewModel.updateRow.collectAsState()
    val syncLine by viewModel.syncLine.collectAsState()
    val reportAvailable by viewModel.reportAvailable.collectAsState()
    val reportBusy by viewModel.reportBusy.collectAsState()
    val signInIdentity by viewModel.signInIdentity.collectAsState()
    val uriHandler = LocalUriHandler.current
    // The snackbar host state is remembered here and handed to SettingsContent, so the
    // link-failure messages below appear in the content's Scaffold.
    val snackbarHostState = remember { SnackbarHostState() }

    // The ViewModel never touches Activity/context — links it wants opened
    // are relayed through the platform UriHandler here.
    LaunchedEffect(viewModel) {
        // The collection is keyed on the ViewModel and restarts only if a different instance is
        // supplied. Each emitted URL is opened at once, and any exception is reported as a
        // snackbar instead of being rethrown.
        viewModel.openUrl.collect { url ->
            try {
                uriHandler.openUri(url)
            } catch (error: Exception) {
                // showSnackbar suspends until the snackbar is dismissed or times out. Running it
                // in a child coroutine lets the collector go on receiving URLs while the message
                // is visible.
                launch {
                    snackbarHostState.showSnackbar("Не удалось открыть ссылку: ${error.message ?: "неизвестная ошибка"}")
                }
            }
        }
    }

    // Sign-in approval dialog, hoisted out of the presentational
    // [SettingsContent]; it is only shown while an identity is available.
    var showSignIn by rememberSaveable { mutableStateOf(false) }
    // The dialog is composed only when an identity exists and the flag is set. The flag is
    // saveable, so an open dialog comes back after configuration change as long as the identity is
    // still present.
    signInIdentity?.let { identity ->
        if (showSignIn) {
            ReportSignInDialog(
                identity = identity,
                approve = viewModel::approveSignIn,
                onDismiss = { showSignIn = false },
            )
        }
    }

    // Relative day names ("вчера"/"сегодня") resolve against now in the
    // system zone.
    val timeZone = remember { TimeZone.currentSystemDefault() }
    // The date is taken once, when this composable first enters composition, and is then passed
    // down as the reference day for the relative date subtitles.
    val today = remember { Clock.System.now().toLocalDateTime(timeZone).date }

    // Nullable callbacks act as feature switches. Passing null for onReportProblem or
    // onSignInToSite removes that row from the content.
    SettingsContent(
        settings = state,
        updateRow = updateRow,
        syncLine = syncLine,
        onUpdateRowClick = viewModel::onUpdateRowClick,
        // The report row is shown only when reporting is available.
        onReportProblem = viewModel::onReportProblem.takeIf { reportAvailable },
        reportBusy = reportBusy,
        // Signing in additionally needs an identity to sign the handoff with.
        onSignInToSite = { showSignIn = true }.takeIf { reportAvailable && signInIdentity != null },
        snackbar = snackbarHostState,
        timeZone = timeZone,
        today = today,
        onOpenCategories = { navigator.navigateTo(CategoriesRoute) },
        onOpenImport = { navigator.navigateTo(ImportRoute) },
        onOpenCurrencies = { navigator.navigateTo(CurrenciesRoute) },
        onOpenSync = { navigator.navigateTo(SyncRoute) },
        onSelectMainCurrency = viewModel::setMainCurrency,
        onSelectThemeMode = viewModel::setThemeMode,
        // Handed in as a composable slot so the content stays ViewModel-free.
        backupSection = { BackupSection(backupViewModel) },
    )
}

/**
 * Pure presentation — no ViewModel, no navigator; callers wire real behavior.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsContent(
    settings: SettingsUiState,
    updateRow: AppUpdateRow?,
    syncLine: SyncSummaryLine?,
    onUpdateRowClick: () -> Unit,
    onReportProblem: (() -> Unit)?,
    reportBusy: Boolean,
    onSignInToSite: (() -> Unit)?,
    snackbar: SnackbarHostState,
    timeZone: TimeZone,
    today: LocalDate,
    onOpenCategories: () -> Unit,
    onOpenImport: () -> Unit,
    onOpenCurrencies: () -> Unit,
    onOpenSync: () -> Unit,
    onSelectMainCurrency: (CurrencyCode) -> Unit,
    onSelectThemeMode: (ThemeMode) -> Unit,
    backupSection: @Composable () -> Unit,
) {
    val colors = MonetaTheme.colors
    // This is null for any state other than Loaded. In that case the data rows show no subtitle,
    // the theme row gets no click handler, and neither sheet can open.
    val loaded = settings as? SettingsUiState.Loaded
    var showCurrencySheet by rememberSaveable { mutableStateOf(false) }
    // Pending choice kept as the raw code so it survives recreation.
    var pendingCurrency by rememberSaveable { mutableStateOf<String?>(null) }
    var showThemeSheet by rememberSaveable { mutableStateOf(false) }

    // The snackbar host is hosted here, so messages sent to the snackbar state show above this
    // screen's content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { SettingsTitle() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.surface),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = colors.surface,
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = Spacing.space4),
        ) {
            // ── Данные ───────────────────────────────────────────────────
            SectionCaption(label = "Данные", first = true)
            SettingsRow(
                leadingGlyph = "category",
                title = "Категории и метки",
                subtitle = loaded?.let {
                    // Subtitles derived from counts appear only once the state is loaded. Until
                    // then the row shows just its title.
                    categoriesSubtitle(it.categoryCount, it.tagCount)
                },
                onClick = onOpenCategories,
            )
            SettingsRow(
                leadingGlyph = "move_to_inbox",
                title = "Импорт из Дзен-мани",
                subtitle = loaded?.let {
                    // The time zone and today's date are passed through so the timestamp can be
                    // named relative to the current day.
                    importSubtitle(it.lastImportAt, timeZone, today)
                },
                onClick = onOpenImport,
            )

            // ── Бюджет и валюты ──────────────────────────────────────────
            SectionCaption(label = "Бюджет и валюты")
            // There are three cases for this row. While not loaded it has no subtitle, no click
            // and no trailing content. When loaded with canChangeMainCurrency = false it shows
            // "задаётся один раз", has no click handler, and shows a disabled pill. When it can
            // change, tapping the row opens the currency sheet.
            SettingsRow(
                leadingGlyph = "currency_exchange",
                title = "Основная валюта",
                subtitle =
                    if (loaded == null) {
                        null
                    } else if (loaded.canChangeMainCurrency) {
                        "конверты, «Свободные», итоги и отчёты"
                    } else {
                        "задаётся один раз"
                    },
                onClick =
                    if (loaded?.canChangeMainCurrency == true) {
                        { showCurrencySheet = true }
                    } else {
                        null
                    },
                trailing =
                    loaded?.let { loadedState ->
                        {
                            // The pill shows the formatted current currency, or "не выбрана" when
                            // no main currency is set yet.
                            CurrencyTrailing(
                                label = loadedState.mainCurrency?.let(::currencyLabel) ?: "не выбрана",
                                enabled = loadedState.canChangeMainCurrency,
                            )
                        }
                    },
            )
            SettingsRow(
                leadingGlyph = "sync",
                title = "Курсы валют",
                subtitle = loaded?.let {
                    // Rate freshness is formatted the same way as the import date, against the
                    // shared time zone and day.
                    ratesSubtitle(it.ratesUpdatedAt, timeZone, today)
                },
                onClick = onOpenCurrencies,
            )

            // ── Семья ────────────────────────────────────────────────────
            SectionCaption(label = "Семья")
            // With no sync line, the row falls back to the "not connected" text, and both the icon
            // and the color stay null.
            SettingsRow(
                leadingGlyph = "group",
                title = "Синхронизация",
                subtitle = syncLine?.text ?: "Не подключено · общий бюджет с семьёй",
                subtitleIcon = syncLine?.icon,
                subtitleColor = syncLine?.tone?.let { toneColor(it) },
                onClick = onOpenSync,
            )

            // ── Резервная копия ──────────────────────────────────────────
            SectionCaption(label = "Резервная копия")
            // The backup rows come from the caller-supplied slot, so this composable never sees
            // the backup ViewModel.
            backupSection()

            // ── Вид ──────────────────────────────────────────────────────
            SectionCaption(label = "Вид")
            SettingsRow(
                leadingGlyph = "contrast",
                title = "Тема",
                subtitle = loaded?.let { themeModeLabel(it.themeMode) },
                onClick = if (loaded != null) ({ showThemeSheet = true }) else null,
            )

            // ── Приложение ───────────────────────────────────────────────
            // Only rendered when there is an update row or a report action.
            if (updateRow != null || onReportProblem != null) {
                // The caption is emitted once for the whole group, whichever of the update, report
                // and sign-in rows are present.
                SectionCaption(label = "Приложение")
                if (updateRow != null) {
                    UpdateRow(row = updateRow, onClick = onUpdateRowClick)
                }
                // While a report is being prepared, a spinner replaces the
                // trailing slot and the row is not clickable.
                if (onReportProblem != null) {
                    SettingsRow(
                        leadingGlyph = "bug_report",
                        title = "Сообщить о проблеме",
                        subtitle = "Откроется форма в браузере",
                        onClick = if (reportBusy) null else onReportProblem,
                        trailing = if (reportBusy) {
                            { CircularProgressIndicator(modifier = Modifier.size(24.dp), color = colors.primary) }
                        } else {
                            null
                        },
                    )
                }
                // This row sits inside the section guard, so it is shown only when an update row
                // or a report action also exists.
                if (onSignInToSite != null) {
                    SettingsRow(
                        leadingGlyph = "login",
                        title = "Войти на сайт",
                        subtitle = "Отчёты с компьютера — по коду с сайта",
                        onClick = onSignInToSite,
                    )
                }
            }
        }
    }

    // The overlays are placed after the Scaffold and are driven only by the saveable flags above.
    if (loaded != null && showCurrencySheet) {
        MainCurrencySheet(
            options = loaded.currencyOptions,
            onSelect = { pendingCurrency = it.value },
            onDismiss = { showCurrencySheet = false },
        )
    }
    // The confirmation depends only on the pending code, not on loaded state. Confirm applies the
    // choice and clears it, while cancel clears it without calling onSelectMainCurrency.
    pendingCurrency?.let { code ->
        val chosen = CurrencyCode(code)
        MainCurrencyConfirmDialog(
            currency = chosen,
            onConfirm = {
                onSelectMainCurrency(chosen)
                pendingCurrency = null
            },
            onCancel = { pendingCurrency = null },
        )
    }
    // A theme pick is forwarded straight to the callback, with no confirmation step as there is
    // for the currency.
    if (loaded != null && showThemeSheet) {
        ThemeSheet(
            selected = loaded.themeMode,
            onSelect = onSelectThemeMode,
            onDismiss = { showThemeSheet = false },
        )
    }
}

/**
 * One app-update row — renders whichever phase [row] is in; [AppUpdateRow.tone]
 * colors the subtitle icon.
 */
@Composable
private fun UpdateRow(
    row: AppUpdateRow,
    onClick: () -> Unit,
) {
    val colors = MonetaTheme.colors
    // The action is copied into a local so that the null check in the when below smart-casts it to
    // a non-null label.
    val action = row.action
    SettingsRow(
        leadingGlyph = "system_update",
        title = row.title,
        subtitle = row.subtitle,
        subtitleIcon = row.subtitleIcon,
        // Subtitle-icon color tracks the row's tone.
        subtitleColor = toneColor(row.tone),
        onClick = if (row.clickable) onClick else null,
        trailing =
            when {
                // While busy, show a spinner instead of the trailing action.
                row.busy -> {
                    { CircularProgressIndicator(modifier = Modifier.size(24.dp), color = colors.primary) }
                }
                action == null -> null
                // Actionable detail reuses the currency-trailing pill.
                else -> {
                    { CurrencyTrailing(label = action) }
                }
            },
        // Download progress rides under the row — determinate when the
        // fraction is known, indeterminate otherwise.
        below =
            row.progress?.let { progress ->
                {
                    // One modifier is shared by both progress variants, so they keep the same
                    // width and top spacing.
                    val modifier = Modifier.fillMaxWidth().padding(top = Spacing.space2)
                    when (progress) {
                        is RowProgress.Determinate -> {
                            // The fraction is supplied as a lambda, so the indicator reads
                            // progress.fraction when it draws.
                            LinearProgressIndicator(
                                progress = { progress.fraction },
                                modifier = modifier,
                                color = colors.primary,
                                trackColor = colors.surfaceContainerHighest,
                            )
                        }

                        // Indeterminate is matched by identity, without is, because it is a single
                        // object rather than a class carrying data.
                        RowProgress.Indeterminate -> {
                            LinearProgressIndicator(
                                modifier = modifier,
                                color = colors.primary,
                                trackColor = colors.surfaceContainerHighest,
                            )
                        }
                    }
                }
            },
        badge = row.badge,
    )
}

/**
 * Maps a [RowTone] to its theme color.
 */
@Composable
private fun toneColor(tone: RowTone): Color {
    val colors = MonetaTheme.colors
    // The when is used as an expression with no else branch, so it must cover every RowTone. A new
    // tone will not compile until it is mapped here.
    return when (tone) {
        RowTone.Normal -> colors.onSurfaceVariant
        RowTone.Primary -> colors.primary
        RowTone.Error -> colors.error
    }
}
