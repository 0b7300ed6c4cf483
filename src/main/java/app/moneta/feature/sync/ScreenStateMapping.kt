@file:JvmName("SyncUiStateKt")

package app.moneta.feature.sync

import app.moneta.sync.client.engine.SyncStatus
import app.moneta.sync.protocol.api.FamilyResponse
import app.moneta.sync.protocol.api.Role

/**
 * Derives the screen state from the engine's live [status] and the family snapshot
 * (the source of the member/device list).
 *
 * The member/device joins happen here once; the composable then only renders.
 */
internal fun screenState(status: SyncStatus, family: FamilyResponse?): SyncScreenState = when (status) {
    SyncStatus.NotConnected -> SyncScreenState.NotConnected
    SyncStatus.Revoked -> SyncScreenState.Revoked
    SyncStatus.Outdated -> SyncScreenState.Outdated
    is SyncStatus.Connected -> {
        // Computed once so the owner badge and every device's canRevoke follow the same role
        // check.
        val isOwner = status.role == Role.OWNER
        // The engine's family name wins over the snapshot's; with no snapshot, members is empty.
        // With a problem and rejected = 2, problem has two lines; with neither, the joined ""
        // becomes null.
        SyncScreenState.Connected(
            familyName = status.familyName ?: family?.name,
            isOwner = isOwner,
            running = status.running,
            lastSyncAt = status.lastSyncAt,
            pending = status.pending,
            // Session problem first, then the rejected count; null when neither applies.
            problem = listOfNotNull(
                status.problem?.let(::problemText),
                status.rejected.takeIf { it > 0 }?.let(::rejectedText),
            ).joinToString("\n").ifEmpty { null },
            members = family?.let { members(it, status.deviceId, isOwner) } ?: emptyList(),
        )
    }
}

/**
 * Shapes the server's family snapshot into the rendered member/device lists.
 *
 * - Owners sort first; ties break by `createdAt`.
 * - Each member's devices sort active-before-revoked, then by `createdAt`.
 * - [DeviceUi.canRevoke] is set when the viewer is an owner, the device is not this one,
 *   and it is not already revoked.
 */
internal fun members(
    family: FamilyResponse,
    currentDeviceId: String,
    viewerIsOwner: Boolean,
): List<MemberUi> = family.members
    .sortedWith(compareBy({ it.role != Role.OWNER }, { it.createdAt }))
    .map { member ->
        MemberUi(
            id = member.id,
            name = member.name,
            isOwner = member.role == Role.OWNER,
            devices = family.devices
                .filter { it.memberId == member.id }
                .sortedWith(compareBy({ it.revokedAt != null }, { it.createdAt }))
                .map { device ->
                    val isCurrent = device.id == currentDeviceId
                    // Booleans sort false before true, so this same test puts active devices ahead
                    // of revoked ones.
                    val revoked = device.revokedAt != null
                    // The current device can never be revoked from here, even by an owner.
                    DeviceUi(
                        id = device.id,
                        name = device.name,
                        isCurrent = isCurrent,
                        revoked = revoked,
                        lastSeenAt = device.lastSeenAt,
                        canRevoke = viewerIsOwner && !isCurrent && !revoked,
                    )
                },
        )
    }
