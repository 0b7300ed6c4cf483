/*
 * Renders the family sync screen and routes its user actions to the view model. SyncScreen gets
 * the view model, collects its state, calls onOpen, runs a clock that ticks every 30 seconds, and
 * passes all of this to SyncContent with a SyncActions bundle of view-model callbacks. SyncContent
 * picks one body from the screen state: the connected member and device list, the connect options,
 * or a message page. It adds a FAB menu and a raised snackbar only when connected. Create and join
 * forms and the invite dialog follow view-model state, while the revoke and leave confirmations
 * follow local state that stays in this composable.
 */
package app.moneta.feature.sync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState

import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.FabMenuItem
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtFabStack
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.sync.DeviceUi
import app.moneta.feature.sync.MemberUi
import app.moneta.feature.sync.SyncForm
import app.moneta.feature.sync.SyncScreenState
import app.moneta.feature.sync.SyncUiState
import app.moneta.feature.sync.SyncViewModel
import app.moneta.feature.sync.deviceSubtitle
import app.moneta.feature.sync.statusLine

import org.koin.compose.viewmodel.koinViewModel

/** Sync / family screen. Member-centric: the hierarchy is
 *  family → members (with roles) → nested devices. */
@Composable
fun SyncScreen(onBack: () -> Unit) {
    // koinViewModel resolves SyncViewModel through Koin, scoped to the current
    // ViewModelStoreOwner, so recompositions reuse the same instance.
    val model = koinViewModel<SyncViewModel>()
    val state by model.state.collectAsState()
    // Keyed on the model, so onOpen runs when the screen enters composition and again only if a
    // different view model instance arrives.
    LaunchedEffect(model) { model.onOpen() }
    // Clock state ticked every 30s so relative-time readouts stay fresh
    // while the screen is open.
    var nowState by remember { mutableStateOf(kotlin.time.Clock.System.now()) }
    // Keyed on Unit, this loop lives as long as SyncScreen stays composed. delay is cancellable,
    // so the loop stops when the screen leaves. Each assignment to nowState recomposes every
    // readout that takes now.
    LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(30_000)
            nowState = kotlin.time.Clock.System.now()
        }
    }
    // The zone is read once and remembered, so a system time zone change while the screen is open
    // shows up only after the screen re-enters composition.
    val timeZone = remember { kotlinx.datetime.TimeZone.currentSystemDefault() }
    // SyncActions is rebuilt on each recomposition from method references, so every callback goes
    // straight to the view model.
    SyncContent(
        state = state,
        now = nowState,
        timeZone = timeZone,
        actions = SyncActions(
            onBack = onBack,
            onOpenForm = model::openForm,
            onCloseForm = model::closeForm,
            onCreate = model::createFamily,
            onJoin = model::join,
            onSync = model::sync,
            onInvite = model::createInvite,
            onDismissInvite = model::dismissInvite,
            onRevoke = model::revoke,
            onLeave = model::leave,
            onAcknowledgeRevoked = model::acknowledgeRevoked,
            onErrorShown = model::clearError,
        ),
    )
}

/**
 * Takes state, time and callbacks as parameters rather than reading the view model, so this
 * composable can be driven with any SyncUiState.
 */
@Composable
internal fun SyncContent(
    state: SyncUiState,
    now: kotlin.time.Instant,
    timeZone: kotlinx.datetime.TimeZone,
    actions: SyncActions,
) {
    val colors = MonetaTheme.colors
    val snackbarHostState = remember { SnackbarHostState() }
    // fabExpanded uses rememberSaveable and survives configuration changes. revokeTarget and
    // showLeaveConfirm use plain remember, so an open confirmation closes on recreation.
    var fabExpanded by rememberSaveable { mutableStateOf(false) }
    var revokeTarget by remember { mutableStateOf<DeviceUi?>(null) }
    var showLeaveConfirm by remember { mutableStateOf(false) }
    // Null for every screen state except Connected. It gates the FAB menu and picks the snackbar's
    // bottom padding.
    val connected = state.screen as? SyncScreenState.Connected

    // Back closes the expanded FAB menu first.
    val navState = rememberNavigationEventState(
        currentInfo = NavigationEventInfo.None,
    )
    // Enabled only while the FAB menu is expanded. When the menu is collapsed, back presses are
    // not intercepted here and reach the handlers outside this screen.
    NavigationBackHandler(
        state = navState,
        isBackEnabled = fabExpanded,
        onBackCompleted = { fabExpanded = false },
    )

    // Transient errors surface as snackbars — except while a form dialog is open.
    LaunchedEffect(state.error, state.form) {
        // Copied to a local so the null check smart-casts. The effect restarts when the error or
        // form changes, so an error raised while a form is open waits and then shows once the form
        // closes. showSnackbar suspends until the snackbar is dismissed, so onErrorShown runs only
        // afterwards. If the error changes mid-display, the effect is cancelled and the old error
        // is never cleared through this call.
        val error = state.error
        if (error != null && state.form == null) {
            snackbarHostState.showSnackbar(error)
            actions.onErrorShown()
        }
    }

    Box(Modifier.fillMaxSize().background(colors.surface)) {
        Column(Modifier.fillMaxSize()) {
            SyncTopBar(onBack = actions.onBack)
            // The progress bar is hidden while a form dialog is open. The 4dp spacer matches the
            // indicator's default height, so the content below does not jump when busy toggles.
            if (state.busy && state.form == null) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            } else {
                Spacer(Modifier.height(4.dp))
            }
            // weight(1f) gives this box all the height left under the top bar and progress strip.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The when is exhaustive over the four screen states. Outdated passes no button,
                // so its message page has no action.
                when (val screen = state.screen) {
                    is SyncScreenState.Connected -> ConnectedContent(
                        connected = screen,
                        now = now,
                        timeZone = timeZone,
                        onRevoke = { revokeTarget = it },
                    )
                    // onOpenForm goes straight to the view model, which sets state.form and opens
                    // the matching dialog below.
                    SyncScreenState.NotConnected -> NotConnectedContent(onOpenForm = actions.onOpenForm)
                    SyncScreenState.Revoked -> MessageContent(
                        icon = "link_off",
                        title = "Устройство отключено",
                        text = "Владелец семьи отключил это устройство, или оно вышло из семьи. Данные остаются здесь: их можно смотреть и сохранить в резервную копию, но изменения больше не отправляются.",
                        button = "Понятно",
                        onButton = actions.onAcknowledgeRevoked,
                    )
                    // There is no button here, so the user cannot leave this state from within the
                    // screen.
                    SyncScreenState.Outdated -> MessageContent(
                        icon = "system_update",
                        title = "Обновите приложение",
                        text = "Сервер говорит на другой версии протокола. Синхронизация продолжится после обновления.",
                    )
                }
            }
        }

        // Multiple-action FAB: account-level actions (leave/invite) and the sync action.
        if (connected != null) {
            // An owner gets two menu items, invite and leave; a member gets only leave. Leave
            // opens a confirmation instead of calling onLeave directly.
            val fabOptions = buildList {
                if (connected.isOwner) {
                    add(FabMenuItem("Пригласить", "person_add", onClick = { actions.onInvite() }))
                }
                add(
                    FabMenuItem(
                        "Выйти из семьи",
                        "logout",
                        danger = true,
                        onClick = { showLeaveConfirm = true },
                    ),
                )
            }
            // The main FAB action starts a sync. The menu's expanded flag is owned here so the
            // back handler above can collapse it.
            MtFabStack(
                mainText = "Синхронизировать",
                mainIcon = "sync",
                onMain = actions.onSync,
                items = fabOptions,
                expanded = fabExpanded,
                onExpandedChange = { fabExpanded = it },
            )
        }
        // When connected, the 144dp bottom padding lifts snackbars above the FAB stack. Otherwise
        // they sit near the bottom edge.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(
                    start = Spacing.space3,
                    end = Spacing.space3,
                    bottom = if (connected != null) 144.dp else Spacing.space4,
                ),
        )
    }

    // At most one form dialog shows, chosen by state.form, and null draws none. The dialogs
    // receive the whole state and all actions.
    when (state.form) {
        SyncForm.Create -> CreateFamilyDialog(state, actions)
        SyncForm.Join -> JoinFamilyDialog(state, actions)
        null -> Unit
    }
    // The invite dialog stays up while state.invite is non-null, and only onDismissInvite clears
    // it through the view model.
    state.invite?.let { InviteDialog(it, now, timeZone, actions.onDismissInvite) }

    // Non-null only after a device row's revoke button sets it. Confirming clears the target,
    // which closes the dialog, and passes only the device id on. Cancel just clears it.
    revokeTarget?.let { device ->
        ConfirmDialog(
            title = "Отозвать «${device.name}»?",
            text = "Устройство перестанет получать и отправлять изменения семьи. Данные на нём останутся.",
            confirm = "Отозвать",
            onConfirm = {
                revokeTarget = null
                actions.onRevoke(device.id)
            },
            onCancel = { revokeTarget = null },
        )
    }

    // Confirming hides the dialog and then calls onLeave. The resulting screen change comes from
    // the view model's state, not from this flag.
    if (showLeaveConfirm) {
        ConfirmDialog(
            title = "Выйти из семьи?",
            text = "Синхронизация остановится. Данные останутся на этом устройстве, но изменения больше не будут отправляться. Вернуться можно только по новому коду — с заменой данных.",
            confirm = "Выйти",
            onConfirm = {
                showLeaveConfirm = false
                actions.onLeave()
            },
            onCancel = { showLeaveConfirm = false },
        )
    }
}

@Composable
private fun SyncTopBar(onBack: () -> Unit) {
    // A fixed 64dp bar. The title takes the remaining width and is limited to one line.
    Row(
        modifier = Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Spacing.space1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
            MtIcon("arrow_back", contentDescription = "Назад")
        }
        Text(
            text = "Синхронизация",
            modifier = Modifier.weight(1f).padding(start = Spacing.space1),
            style = MonetaTheme.typography.titleLarge,
            color = MonetaTheme.colors.onSurface,
            maxLines = 1,
        )
    }
}

/**
 * Offers the two ways to connect. Each row opens its form through onOpenForm with the matching
 * SyncForm, and the column scrolls on short screens.
 */
@Composable
private fun NotConnectedContent(onOpenForm: (SyncForm) -> Unit) {
    val colors = MonetaTheme.colors
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text(
            text = "Семья — один общий бюджет: счета, операции и конверты видят все участники. Устройства обмениваются изменениями через ваш сервер.",
            modifier = Modifier.padding(horizontal = Spacing.space4, vertical = Spacing.space2),
            style = MonetaTheme.typography.bodyLarge,
            color = colors.onSurface,
        )
        SectionCaption("Подключение")
        OptionRow(
            icon = "group_add",
            title = "Создать семью",
            subtitle = "Данные этого устройства станут общими",
            onClick = { onOpenForm(SyncForm.Create) },
        )
        OptionRow(
            icon = "login",
            title = "Вступить по коду",
            subtitle = "Код даст владелец; данные здесь заменятся данными семьи",
            onClick = { onOpenForm(SyncForm.Join) },
        )
    }
}

/**
 * A whole-row tap target with at least 56dp of height. Role.Button gives accessibility services a
 * button role for it.
 */
@Composable
private fun OptionRow(icon: String, title: String, subtitle: String, onClick: () -> Unit) {
    val colors = MonetaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(icon)
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MonetaTheme.typography.bodyLarge, color = colors.onSurface)
            Text(subtitle, style = MonetaTheme.typography.bodySmall, color = colors.onSurfaceVariant)
        }
        MtIcon("chevron_right", tint = colors.onSurfaceVariant)
    }
}

/** Circular container avatar. */
@Composable
private fun Avatar(icon: String, modifier: Modifier = Modifier) {
    // A fixed 40dp circle, clipped by MtShapes.full, with the icon centred on a high container
    // colour.
    Box(
        modifier = modifier
            .size(40.dp)
            .background(MonetaTheme.colors.surfaceContainerHigh, MtShapes.full),
        contentAlignment = Alignment.Center,
    ) {
        MtIcon(icon, tint = MonetaTheme.colors.onSurfaceVariant)
    }
}

/**
 * Kotlin's uppercase() is locale-invariant, so captions come out the same on any device locale.
 */
@Composable
private fun SectionCaption(text: String) {
    val colors = MonetaTheme.colors
    Text(
        text = text.uppercase(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = Spacing.space4, top = Spacing.space4, end = Spacing.space4, bottom = Spacing.space1),
        style = MonetaTheme.typography.labelSmall,
        color = colors.onSurfaceVariant,
    )
}

/** Member-centric connected layout: family header → members with roles
 *  → nested devices. */
@Composable
private fun ConnectedContent(
    connected: SyncScreenState.Connected,
    now: kotlin.time.Instant,
    timeZone: kotlinx.datetime.TimeZone,
    onRevoke: (DeviceUi) -> Unit,
) {
    // Lays out the family header, the sync status row, an optional problem line and the member
    // list in one scrolling column.
    val colors = MonetaTheme.colors
    val typography = MonetaTheme.typography
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.space4, vertical = Spacing.space2),
            verticalArrangement = Arrangement.spacedBy(Spacing.space1),
        ) {
            // Falls back to a generic title when the family name is null.
            Text(
                text = connected.familyName ?: "Семья",
                style = typography.headlineSmall,
                color = colors.onSurface,
            )
            Text(
                text = if (connected.isOwner) "Вы — владелец семьи" else "Вы — участник семьи",
                style = typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
            Row(
                Modifier.padding(top = Spacing.space2),
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A spinner replaces the cloud icon while a sync runs. Otherwise the cloud icon
                // shows done when problem is null and off when it is not.
                if (connected.running) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    MtIcon(
                        if (connected.problem == null) "cloud_done" else "cloud_off",
                        size = 18.dp,
                        tint = colors.onSurfaceVariant,
                    )
                }
                // statusLine builds the text from the running flag, the last sync time, the
                // pending count and the current time. Because now ticks every 30 seconds, the
                // relative time stays current.
                Text(
                    text = statusLine(connected.running, connected.lastSyncAt, connected.pending, now, timeZone),
                    style = typography.bodyMedium,
                    color = colors.onSurface,
                )
            }
            // The problem text appears only when set, in the error colour under the status row.
            connected.problem?.let { Text(it, style = typography.bodySmall, color = colors.error) }
        }

        SectionCaption("Участники")
        // The placeholder shows only for an empty list, and the forEach below then draws nothing.
        if (connected.members.isEmpty()) {
            Text(
                text = "Список участников появится после синхронизации",
                modifier = Modifier.padding(horizontal = Spacing.space4, vertical = Spacing.space2),
                style = typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
        }
        // Members are composed eagerly, not lazily, inside the scrolling column, so every member
        // and device is composed at once.
        connected.members.forEach { member ->
            MemberBlock(member, now, timeZone, onRevoke)
        }
        // Clearance for the FAB + snackbar overlays.
        Spacer(Modifier.height(160.dp))
    }
}

/** One member card: header row (avatar + name + role) with nested devices
 *  (single-line ellipsized names). */
@Composable
private fun MemberBlock(
    member: MemberUi,
    now: kotlin.time.Instant,
    timeZone: kotlinx.datetime.TimeZone,
    onRevoke: (DeviceUi) -> Unit,
) {
    // Emits the header row and then the device rows as siblings in the caller's column, without a
    // wrapping container. They stack directly in ConnectedContent's column.
    val colors = MonetaTheme.colors
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar("person")
        Column(Modifier.weight(1f)) {
            Text(
                text = member.name,
                style = MonetaTheme.typography.bodyLarge,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = if (member.isOwner) "владелец" else "участник",
                style = MonetaTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        }
    }
    // Devices nested under the member.
    member.devices.forEach { device ->
        DeviceRow(device, now, timeZone, onRevoke)
    }
}

@Composable
private fun DeviceRow(
    device: DeviceUi,
    now: kotlin.time.Instant,
    timeZone: kotlinx.datetime.TimeZone,
    onRevoke: (DeviceUi) -> Unit,
) {
    val colors = MonetaTheme.colors
    // A 72dp start padding indents each device under its member header. Revoked devices stay
    // listed but drawn at half opacity.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(start = 72.dp, end = Spacing.space2)
            .alpha(if (device.revoked) 0.5f else 1f),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MtIcon("devices", size = 20.dp, tint = colors.onSurfaceVariant)
        Column(Modifier.weight(1f).padding(vertical = Spacing.space1)) {
            Text(
                text = device.name,
                style = MonetaTheme.typography.bodyMedium,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle text comes from deviceSubtitle. The device this app runs on is marked
            // with the primary colour.
            Text(
                text = deviceSubtitle(device, now, timeZone),
                style = MonetaTheme.typography.bodySmall,
                color = if (device.isCurrent) colors.primary else colors.onSurfaceVariant,
            )
        }
        // The revoke button appears only when canRevoke is set. Tapping it only hands the device
        // to onRevoke, which in SyncContent opens the confirmation rather than revoking.
        if (device.canRevoke) {
            MtButton("Отозвать", variant = ButtonVariant.Text, onClick = { onRevoke(device) })
        }
    }
}

@Composable
private fun MessageContent(
    icon: String,
    title: String,
    text: String,
    button: String? = null,
    onButton: () -> Unit = {},
) {
    val colors = MonetaTheme.colors
    // A centred, scrollable message page used for terminal states. The optional button has a no-op
    // default callback.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.space4),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(Spacing.space6))
        MtIcon(icon, size = 48.dp, tint = colors.onSurfaceVariant)
        Text(title, style = MonetaTheme.typography.titleLarge, color = colors.onSurface)
        Text(text, style = MonetaTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
        // The button is drawn only when a label is given, so callers that omit it get text alone.
        button?.let { MtButton(it, onClick = onButton) }
    }
}
