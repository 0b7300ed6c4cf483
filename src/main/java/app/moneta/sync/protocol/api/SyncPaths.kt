/*
 * REST path constants for the sync API; the two functions build concrete paths for the templated
 * DEVICE and OWNER_INVITES entries.
 */
package app.moneta.sync.protocol.api

/** REST endpoint paths. */
object SyncPaths {
    const val HEALTH = "/v1/health"
    const val FAMILIES = "/v1/families"
    const val FAMILY = "/v1/family"
    const val INVITES = "/v1/invites"
    const val JOIN = "/v1/join"
    const val OWNER_INVITES = "/v1/families/{familyId}/owner-invites"
    const val PUSH = "/v1/sync/push"
    const val PULL = "/v1/sync/pull"
    const val DEVICE = "/v1/devices/{id}"
    const val REPORT_LINK = "/v1/reports/link"
    const val REPORT_LOGIN_APPROVE = "/v1/reports/login/approve"
    const val RATES = "/v1/rates"

    /**
     * Inserts id as given, without encoding, e.g. device("d1") gives /v1/devices/d1.
     */
    fun device(id: String): String = "/v1/devices/$id"

    fun ownerInvites(familyId: String): String = "/v1/families/$familyId/owner-invites"
}
