/*
 * Every `/v1/` request runs under `synchronized(this)` because the cached thread pool serves
 * requests in parallel while all state lives in plain maps. `/updates/` runs outside this lock.
 * `handle` first rejects any protocol version other than `SyncLimits.PROTOCOL_VERSION`, and then
 * dispatches on method and path. A body that fails to decode becomes a 400 error. Each `Refused`
 * is caught there and sent as an `ApiError` with its status. `auth` maps a bearer token to its
 * device, refuses revoked devices and stamps `lastSeenAt`. `push` validates and clamps field
 * clocks to `now` plus the skew limit, merges each record and gives every changed record the next
 * family revision. `pull` pages forward from that cursor. `join` removes the invite before
 * checking its expiry, so an expired code is consumed as well.
 */
package app.moneta.stubs

import app.moneta.core.model.money.FixedDecimal
import app.moneta.sync.protocol.Hlc
import app.moneta.sync.protocol.api.ApiError
import app.moneta.sync.protocol.api.ApiErrors
import app.moneta.sync.protocol.api.BankRateDto
import app.moneta.sync.protocol.api.CreateFamilyRequest
import app.moneta.sync.protocol.api.CreateInviteResponse
import app.moneta.sync.protocol.api.DeviceDto
import app.moneta.sync.protocol.api.FamilyResponse
import app.moneta.sync.protocol.api.JoinRequest
import app.moneta.sync.protocol.api.MemberDto
import app.moneta.sync.protocol.api.OfficialRateDto
import app.moneta.sync.protocol.api.OfficialRateSource
import app.moneta.sync.protocol.api.PullResponse
import app.moneta.sync.protocol.api.PushRequest
import app.moneta.sync.protocol.api.PushResponse
import app.moneta.sync.protocol.api.RatesResponse
import app.moneta.sync.protocol.api.Rejection
import app.moneta.sync.protocol.api.ReportLinkResponse
import app.moneta.sync.protocol.api.ReportLoginApproveRequest
import app.moneta.sync.protocol.api.Role
import app.moneta.sync.protocol.api.SessionResponse
import app.moneta.sync.protocol.api.SyncHeaders
import app.moneta.sync.protocol.api.SyncLimits
import app.moneta.sync.protocol.api.SyncPaths
import app.moneta.sync.protocol.api.syncJson
import app.moneta.sync.protocol.entity.EntitySchemas
import app.moneta.sync.protocol.entity.validate
import app.moneta.sync.protocol.entity.validateNew
import app.moneta.sync.protocol.merge.EntityType
import app.moneta.sync.protocol.merge.FieldValue
import app.moneta.sync.protocol.merge.RecordMerge
import app.moneta.sync.protocol.merge.SyncRecord
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.uuid.Uuid
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The family sync server (`/v1/...`), in memory: families, members, devices and their tokens,
 * one-use invites, the pushed records of each family with a per-family revision, pulls after a
 * cursor, rates from stubs/data/rates.json, and the site's report link and login approval. A
 * pushed record is checked and merged with the protocol's own EntitySchemas and RecordMerge.
 * Creating a family needs the bootstrap secret of stubs/data/sync.json.
 */
class SyncServer(private val dataDir: File, private val now: () -> Long = System::currentTimeMillis) {
    private class Refused(val status: Int, val error: String) : Exception(error)

    private class Family(val id: String, val name: String) {
        val records = LinkedHashMap<Pair<EntityType, String>, SyncRecord>()
        var revision = 0L
    }

    private class Member(val id: String, val familyId: String, val name: String, val role: Role, val createdAt: Long)

    private class Device(val id: String, val memberId: String, val familyId: String, val name: String, val createdAt: Long) {
        var lastSeenAt: Long? = null
        var revokedAt: Long? = null
    }

    private class Invite(val familyId: String, val expiresAt: Long)

    private val families = mutableMapOf<String, Family>()
    private val members = mutableMapOf<String, Member>()
    private val devices = mutableMapOf<String, Device>()
    private val tokens = mutableMapOf<String, String>()
    private val invites = mutableMapOf<String, Invite>()
    private val reportLinks = mutableMapOf<String, String>()

    private fun settings() = Json.parseToJsonElement(File(dataDir, "sync.json").readText()).jsonObject

    fun register(server: HttpServer) {
        server.createContext("/v1/") { ex -> synchronized(this) { handle(ex) } }
        server.createContext("/updates/") { ex -> updates(ex) }
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestText()
        val path = ex.requestURI.path
        val query = ex.requestURI.query.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        fun <T> ok(serializer: KSerializer<T>, value: T) = ex.reply(200, syncJson.encodeToString(serializer, value))
        fun <T> read(serializer: KSerializer<T>): T =
            try { syncJson.decodeFromString(serializer, body) } catch (e: Exception) { throw Refused(400, ApiErrors.BAD_REQUEST) }
        try {
            if (ex.requestHeaders.getFirst(SyncHeaders.PROTOCOL_VERSION) != SyncLimits.PROTOCOL_VERSION.toString()) {
                throw Refused(426, ApiErrors.UNSUPPORTED_VERSION)
            }
            when {
                ex.requestMethod == "POST" && path == SyncPaths.FAMILIES ->
                    ok(SessionResponse.serializer(), createFamily(ex.requestHeaders.getFirst(SyncHeaders.BOOTSTRAP_SECRET), read(CreateFamilyRequest.serializer())))
                ex.requestMethod == "POST" && path == SyncPaths.JOIN -> ok(SessionResponse.serializer(), join(read(JoinRequest.serializer())))
                ex.requestMethod == "GET" && path == SyncPaths.FAMILY -> ok(FamilyResponse.serializer(), family(auth(token)))
                ex.requestMethod == "POST" && path == SyncPaths.INVITES -> ok(CreateInviteResponse.serializer(), invite(auth(token)))
                ex.requestMethod == "DELETE" && path.startsWith("/v1/devices/") -> {
                    revoke(auth(token), path.removePrefix("/v1/devices/"))
                    ex.reply(204, "")
                }
                ex.requestMethod == "POST" && path == SyncPaths.PUSH -> ok(PushResponse.serializer(), push(auth(token), read(PushRequest.serializer())))
                ex.requestMethod == "GET" && path == SyncPaths.PULL ->
                    ok(PullResponse.serializer(), pull(auth(token), query["after"]?.toLongOrNull() ?: 0, query["limit"]?.toIntOrNull() ?: SyncLimits.PULL_MAX_LIMIT))
                ex.requestMethod == "GET" && path == SyncPaths.RATES -> ok(RatesResponse.serializer(), rates(auth(token), query["after"]?.toLongOrNull() ?: 0))
                ex.requestMethod == "POST" && path == SyncPaths.REPORT_LINK -> {
                    val device = auth(token)
                    val link = Uuid.random().toHexString()
                    reportLinks[link] = device.memberId
                    ok(ReportLinkResponse.serializer(), ReportLinkResponse(link, now() + 600_000))
                }
                ex.requestMethod == "POST" && path == SyncPaths.REPORT_LOGIN_APPROVE -> {
                    auth(token)
                    val code = read(ReportLoginApproveRequest.serializer()).code
                    val pending = settings()["loginCodes"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
                    if (code !in pending) throw Refused(404, ApiErrors.NOT_FOUND)
                    ex.reply(204, "")
                }
                else -> throw Refused(404, ApiErrors.NOT_FOUND)
            }
        } catch (refused: Refused) {
            ex.reply(refused.status, syncJson.encodeToString(ApiError.serializer(), ApiError(refused.error)))
        }
    }

    private fun createFamily(secret: String?, request: CreateFamilyRequest): SessionResponse {
        if (secret != settings()["bootstrapSecret"]?.jsonPrimitive?.content) throw Refused(403, ApiErrors.FORBIDDEN)
        if (request.familyName.isBlank() || request.memberName.isBlank()) throw Refused(400, ApiErrors.BAD_REQUEST)
        val family = Family(Uuid.random().toString(), request.familyName)
        families[family.id] = family
        return session(newMember(request.memberId, family.id, request.memberName, Role.OWNER), request.deviceName)
    }

    private fun join(request: JoinRequest): SessionResponse {
        val invite = invites.remove(request.code)?.takeIf { it.expiresAt > now() } ?: throw Refused(404, ApiErrors.INVITE_INVALID)
        return session(newMember(request.memberId, invite.familyId, request.memberName, Role.MEMBER), request.deviceName)
    }

    private fun newMember(proposed: String?, familyId: String, name: String, role: Role): Member {
        // The proposed id is taken when it is a free lowercase UUID.
        val id = proposed?.takeIf { Uuid.parseOrNull(it)?.toString() == it && it !in members } ?: Uuid.random().toString()
        return Member(id, familyId, name, role, now()).also { members[id] = it }
    }

    private fun session(member: Member, deviceName: String): SessionResponse {
        val device = Device(Uuid.random().toString(), member.id, member.familyId, deviceName, now())
        devices[device.id] = device
        val token = Uuid.random().toHexString()
        tokens[token] = device.id
        return SessionResponse(member.familyId, member.id, device.id, member.role, token, now())
    }

    private fun auth(token: String): Device {
        val device = tokens[token]?.let(devices::get) ?: throw Refused(401, ApiErrors.UNAUTHORIZED)
        if (device.revokedAt != null) throw Refused(401, ApiErrors.DEVICE_REVOKED)
        device.lastSeenAt = now()
        return device
    }

    private fun family(device: Device): FamilyResponse {
        val family = families.getValue(device.familyId)
        return FamilyResponse(
            family.name,
            members.values.filter { it.familyId == family.id }.map { MemberDto(it.id, it.name, it.role, it.createdAt) },
            devices.values.filter { it.familyId == family.id }.map { DeviceDto(it.id, it.memberId, it.name, it.createdAt, it.lastSeenAt, it.revokedAt) },
        )
    }

    private fun invite(device: Device): CreateInviteResponse {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = (1..8).map { alphabet.random() }.joinToString("")
        val expiresAt = now() + 86_400_000
        invites[code] = Invite(device.familyId, expiresAt)
        return CreateInviteResponse(Uuid.random().toString(), code, expiresAt)
    }

    private fun revoke(device: Device, deviceId: String) {
        val target = devices[deviceId]?.takeIf { it.familyId == device.familyId } ?: throw Refused(404, ApiErrors.NOT_FOUND)
        val owner = members.getValue(device.memberId).role == Role.OWNER
        if (target.id != device.id && !owner) throw Refused(403, ApiErrors.FORBIDDEN)
        val liveOwnerDevices = devices.values.count {
            it.familyId == device.familyId && it.revokedAt == null && members.getValue(it.memberId).role == Role.OWNER
        }
        if (members.getValue(target.memberId).role == Role.OWNER && liveOwnerDevices <= 1) throw Refused(409, ApiErrors.LAST_OWNER_DEVICE)
        target.revokedAt = now()
    }

    private fun push(device: Device, request: PushRequest): PushResponse {
        if (request.records.size > SyncLimits.PUSH_MAX_RECORDS) throw Refused(413, ApiErrors.BATCH_TOO_LARGE)
        val family = families.getValue(device.familyId)
        var accepted = 0
        var unchanged = 0
        var clamped = 0
        val rejected = mutableListOf<Rejection>()
        val limit = now() + SyncLimits.CLOCK_SKEW_CLAMP_MILLIS
        for (incoming in request.records) {
            val schema = EntitySchemas.of(incoming.type)
            val stored = family.records[incoming.type to incoming.id]
            val error = schema.validate(incoming) ?: if (stored == null) schema.validateNew(incoming.fields) else null
            if (error != null) {
                rejected += Rejection(incoming.type, incoming.id, error.reason, error.detail)
                continue
            }
            var wasClamped = false
            val fields = incoming.fields.mapValues { (_, value) ->
                if (value.t.wallMillis > limit) {
                    wasClamped = true
                    FieldValue(value.v, Hlc(limit, value.t.counter, value.t.node))
                } else value
            }
            if (wasClamped) clamped++
            val merged = RecordMerge.merge(stored, incoming.copy(fields = fields, revision = null), schema)
            if (stored != null && merged.changedFields.isEmpty()) {
                unchanged++
                continue
            }
            family.revision++
            // Re-inserted so the map keeps revision order.
            family.records.remove(incoming.type to incoming.id)
            family.records[incoming.type to incoming.id] =
                merged.record.copy(revision = family.revision, authorId = merged.record.authorId ?: device.memberId)
            accepted++
        }
        return PushResponse(accepted, unchanged, clamped, rejected, family.revision, now())
    }

    private fun pull(device: Device, after: Long, limit: Int): PullResponse {
        val family = families.getValue(device.familyId)
        val newer = family.records.values.filter { it.revision!! > after }.sortedBy { it.revision }
        val page = newer.take(limit.coerceIn(1, SyncLimits.PULL_MAX_LIMIT))
        return PullResponse(page, page.lastOrNull()?.revision ?: after, newer.size > page.size, now())
    }

    /** Today's rates of stubs/data/rates.json, as one page at cursor 1. */
    private fun rates(device: Device, after: Long): RatesResponse {
        if (after >= 1) return RatesResponse(emptyList(), emptyList(), after, false)
        val data = Json.parseToJsonElement(File(dataDir, "rates.json").readText()).jsonObject
        val today = today().toString()
        fun scaled(text: String, units: Int = 1) =
            BigDecimal(text).divide(BigDecimal(units), FixedDecimal.SCALE, RoundingMode.HALF_UP).movePointRight(FixedDecimal.SCALE).toLong()
        val official = data.getValue("official").jsonArray.map { it.jsonObject }.map {
            OfficialRateDto(today, it.getValue("code").jsonPrimitive.content, scaled(it.getValue("rate").jsonPrimitive.content, it.getValue("amount").jsonPrimitive.content.toInt()), OfficialRateSource.CBA, now())
        } + data.getValue("market").jsonObject.map { (code, rate) ->
            OfficialRateDto(today, code.uppercase(), scaled(rate.jsonPrimitive.content), OfficialRateSource.MARKET, now())
        }
        val slugs = app.moneta.core.model.rate.Bank.entries.associateBy { it.rateAmSlug }
        val bank = data.getValue("banks").jsonArray.map { it.jsonObject }.mapNotNull { row ->
            val name = slugs[row.getValue("bank").jsonPrimitive.content]?.name ?: return@mapNotNull null
            BankRateDto(today, name, row.getValue("type").jsonPrimitive.content, row.getValue("currency").jsonPrimitive.content,
                row["buy"]?.jsonPrimitive?.content?.let { scaled(it) }, row["sell"]?.jsonPrimitive?.content?.let { scaled(it) }, now())
        }
        return RatesResponse(official, bank, 1, false)
    }

    /** The update feed: stubs/data/updates/android.json with the sha256 of the APK it names, and the APK. */
    private fun updates(ex: HttpExchange) {
        val dir = File(dataDir, "updates")
        val name = ex.requestURI.path.removePrefix("/updates/")
        val file = File(dir, name)
        when {
            name == "android.json" -> {
                val manifest = Json.parseToJsonElement(file.readText()).jsonObject
                val apk = File(dir, manifest.getValue("apk").jsonPrimitive.content)
                val digest = java.security.MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
                val withDigest = kotlinx.serialization.json.JsonObject(manifest + ("sha256" to kotlinx.serialization.json.JsonPrimitive(digest)) +
                    ("size" to kotlinx.serialization.json.JsonPrimitive(apk.length())))
                ex.reply(200, withDigest.toString())
            }
            name.isNotEmpty() && '/' !in name && file.isFile -> {
                val bytes = file.readBytes()
                ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            else -> ex.reply(404, "")
        }
    }
}
