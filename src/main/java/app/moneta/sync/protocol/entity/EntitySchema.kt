/*
 * Describes each synced entity type as an EntitySchema and validates incoming field patches
 * against it. validate runs its checks in a fixed order and returns the first failure as a
 * ValidationError, or null when everything passes. The order is: id form and sync allowance,
 * unknown names, the exchange-rate source, whole-group presence, per-field null and value rules,
 * group consistency, shape consistency, then the entity's crossCheck. validateNew is a separate
 * presence check for rows being created. The factory functions build one schema per entity from
 * shared rule maps and field groups.
 */
package app.moneta.sync.protocol.entity

import app.moneta.sync.protocol.api.RejectReason
import app.moneta.sync.protocol.merge.EntityType
import app.moneta.sync.protocol.merge.FieldValue
import app.moneta.sync.protocol.merge.SyncRecord
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * The declarative description of one entity type: how to decode a patch into typed fields, and
 * which content rules a patch must satisfy.
 *
 * `serializer` is the per-entity serializer whose element names make up [fieldNames].
 * `rules` maps a rule id to a predicate over the raw patch. `requiredOnCreate` lists the fields
 * that must be present on an op that creates a row.
 */
class EntitySchema(
    val type: EntityType,
    val serializer: KSerializer<*>,
    val rules: Map<String, (JsonElement) -> Boolean>,
    val nonNull: Set<String> = emptySet(),
    val requiredOnCreate: Set<String> = emptySet(),
    /** Fields that travel and merge as one atomic unit. */
    val groups: List<FieldGroup> = emptyList(),
    /** The must-co-occur field group; null if the entity has no co-presence group. */
    val shapeGroup: Set<String>? = null,
    /** True iff the fields satisfy the entity's co-presence invariants. Defaults to always-true. */
    val isShapeConsistent: (Map<String, JsonElement>) -> Boolean = { true },
    /** True iff the given id is well-formed. */
    val isValidId: (String) -> Boolean,
    /** Ids consulted for the cross-domain reference check; null when none are consulted. */
    val syncedIds: Set<String>? = null,
    /** Entity-specific cross-domain reference check returning a [ValidationError], or null when it passes. */
    val crossCheck: ((String, Map<String, JsonElement>) -> ValidationError?)? = null,
) {
    // Taken from the serializer's element names, so every property of the matching Fields class
    // passes the unknown-name check in validate. A non-null value for a name that has no entry in
    // rules is still rejected later, in the per-field loop.
    val fieldNames: Set<String> = serializer.descriptor.elementNames.toSet()

    /** The participants of each [FieldGroup]. */
    val atomicGroups: List<Set<String>> = groups.map { it.fields }
}

/**
 * Passes only when isNullish gives the same answer for both values, so a source without an id, or
 * an id without a source, fails.
 */
private val externalGroup =
    FieldGroup(setOf("externalSource", "externalId")) {
        it["externalSource"].isNullish() == it["externalId"].isNullish()
    }
/**
 * Merged into the rules of the schemas that carry an external reference, alongside deletedRule.
 */
private val externalRules = mapOf(
    "externalSource" to Enums.externalSource,
    "externalId" to Rules.text,
)
/**
 * Every schema below merges this map into its rules, so each entity accepts a deletedAt long.
 */
private val deletedRule = mapOf("deletedAt" to Rules.long)

/**
 * Has no consistency predicate, so only the whole-or-nothing presence check in validate applies to
 * it.
 */
private val amountCurrency = FieldGroup(setOf("amount", "currency"))

private val originalFields = setOf("originalAmount", "originalCurrency", "conversionSource")
/**
 * Collects one nullish flag per field, and a single distinct flag means all three are nullish or
 * none is. For example, an amount and a currency with a null conversionSource give flags [false,
 * false, true], so distinct has size 2 and the check fails.
 */
private val originalGroup =
    FieldGroup(originalFields) { f -> originalFields.map { f[it].isNullish() }.distinct().size == 1 }

/**
 * Serves both as the shape group and as required-on-create fields for operations and recurring
 * operations.
 */
private val formFields = setOf(
    "kind",
    "outcomeAccountId", "outcomeAmount", "incomeAccountId", "incomeAmount", "categoryId", "payeeId",
)
/**
 * Shared by operation and recurringOperation, so both validate the form fields the same way.
 */
private val formRules = mapOf(
    "kind" to Enums.operationKind,
    "outcomeAccountId" to Rules.uuid, "outcomeAmount" to Rules.positiveLong,
    "incomeAccountId" to Rules.uuid, "incomeAmount" to Rules.positiveLong,
    "categoryId" to Rules.uuid, "payeeId" to Rules.uuid,
)

private val loanTermsFields = setOf(
    "termsInterestRate", "termsStartDate", "termsPeriodCount", "termsPeriodUnit",
    "termsCapitalization", "termsPayoffStep", "termsPayoffUnit",
)
/**
 * When termsInterestRate is nullish, all seven terms fields must be nullish. When it is set, only
 * termsStartDate must also be set, and the other terms fields may stay null.
 */
private val loanTermsGroup =
    FieldGroup(loanTermsFields) { f ->
        if (f["termsInterestRate"].isNullish()) loanTermsFields.all { f[it].isNullish() }
        else !f["termsStartDate"].isNullish()
    }

private val recurrenceFields = setOf(
    "startDate", "endDate", "intervalUnit", "intervalStep",
    "weekdays", "monthDay", "occurrenceCount",
)

/**
 * Cross-field constraints of the recurrence spec that each field in isolation cannot express:
 * monthDay only with MONTH, and an endDate never together with occurrenceCount and not before startDate.
 */
private val recurrenceGroup =
    FieldGroup(recurrenceFields) { f ->
        val unit = f["intervalUnit"]?.stringValue()
        // A value that is not a JsonArray casts to null and counts as empty.
        val weekdays = f["weekdays"] as? JsonArray
        // Because && binds tighter than ||, an absent endDate passes outright. A present endDate
        // needs a nullish occurrenceCount, a startDate, and endDate >= startDate under plain
        // string comparison.
        val endDate = f["endDate"]?.stringValue()
        val startDate = f["startDate"]?.stringValue()
        (weekdays.isNullOrEmpty() || unit == "") &&
            (f["monthDay"].isNullish() || unit == "MONTH") &&
            (endDate == null || f["occurrenceCount"].isNullish() &&
                startDate != null && endDate >= startDate)
    }

/** All fields must be known; id and values must satisfy the schema rules. */
fun EntitySchema.validate(record: SyncRecord): ValidationError? = validate(record.id, record.fields)

/**
 * Returns at the first failing check, so at most one error is reported per patch.
 */
fun EntitySchema.validate(id: String, fields: Map<String, FieldValue>): ValidationError? {
    // The id is checked before any field, so a malformed id masks every field error.
    if (!isValidId(id)) return ValidationError(RejectReason.INVALID_ID, "Malformed id for $type")
    // Only set for SETTING, where an id outside the two listed names is refused as NOT_SYNCED
    // before its fields are read.
    syncedIds?.let { if (id !in it) return ValidationError(RejectReason.NOT_SYNCED, "$type '$id' is not synced") }

    // Compares names against fieldNames alone; value checks come later.
    fields.keys.firstOrNull { it !in fieldNames }?.let {
        return ValidationError(RejectReason.UNKNOWN_FIELD, "Unknown field '$it' for $type")
    }

    // Only manual rates are synced.
    if (type == EntityType.EXCHANGE_RATE) {
        // Runs only when source is sent. It yields NOT_SYNCED here, where the oneOf("MANUAL") rule
        // would otherwise report INVALID_VALUE.
        val source = fields["source"]?.v
        if (source != null && source.stringValue() != "MANUAL") {
            return ValidationError(RejectReason.NOT_SYNCED, "Only MANUAL exchange rates are synced")
        }
    }

    // Each field group, the shape group included, must be sent whole or not at all.
    for (group in groups.map { it.fields } + listOfNotNull(shapeGroup)) {
        // Presence means the key is sent, even with a null value. For example, a patch with amount
        // but no currency has present = 1 of 2, so amountCurrency fails as INCOMPLETE_GROUP.
        val present = group.count { it in fields }
        if (present != 0 && present != group.size)
            return ValidationError(RejectReason.INCOMPLETE_GROUP, "Group ${group.sorted()} must be sent whole")
    }

    for ((name, fv) in fields) {
        val v = fv.v
        // A nullish value skips its rule entirely and is rejected only for nonNull names, so
        // clearing an optional field always passes this loop.
        if (v.isNullish()) {
            if (name in nonNull) return invalid("Field '$name' must not be null")
            continue
        }
        // A name that is in fieldNames but has no rule ends up here and is reported as unknown.
        val rule = rules[name] ?: return ValidationError(RejectReason.UNKNOWN_FIELD, "Unknown field '$name' for $type")
        if (!rule(v)) return invalid("Field '$name' has an invalid value")
    }
    // Consistency rules apply only to groups sent in full.
    val raw = fields.mapValues { it.value.v }
    for (group in groups) {
        val check = group.isConsistent ?: continue
        // Partially sent groups were already rejected above, so this skips only groups whose
        // fields are all absent.
        if (group.fields.all { it in fields } && !check(raw)) {
            return invalid("Fields ${group.fields.sorted()} are inconsistent")
        }
    }
    // For operations the shape group has ten fields, so shapeConsistent runs only when every form
    // and original field is sent together.
    if (shapeGroup?.all { it in fields } == true && !isShapeConsistent(raw)) {
        return invalid("Operation shape is inconsistent")
    }
    // Runs last and only when the schema defines a crossCheck; its result is returned as is.
    return crossCheck?.invoke(id, raw)
}

/** A new record must carry every field of requiredOnCreate. */
fun EntitySchema.validateNew(fields: Map<String, FieldValue>): ValidationError? =
    requiredOnCreate.firstOrNull { it !in fields }?.let { invalid("Field '$it' is required for a new record") }

/**
 * Reports a rule failure as INVALID_VALUE with the given detail.
 */
private fun invalid(detail: String) = ValidationError(RejectReason.INVALID_VALUE, detail)

/**
 * requiredOnCreate includes all seven loan terms fields, so a new account must send the whole
 * terms group, even if all of it is null.
 */
internal fun account() = EntitySchema(
    type = EntityType.ACCOUNT,
    serializer = AccountFields.serializer(),
    rules = mapOf(
        "name" to Rules.nonBlankText,
        "type" to Enums.accountType,
        "currency" to Rules.currency,
        "inBudget" to Rules.bool,
        "archived" to Rules.bool,
        "startBalance" to Rules.long,
        "startDate" to Rules.date,
        "termsInterestRate" to Rules.long,
        "termsStartDate" to Rules.date,
        "termsPeriodCount" to Rules.anyInt,
        "termsPeriodUnit" to Enums.periodUnit,
        "termsCapitalization" to Rules.bool,
        "termsPayoffStep" to Rules.anyInt,
        "termsPayoffUnit" to Enums.periodUnit,
        "rateBank" to Enums.bank,
        "paymentSystem" to Enums.paymentSystem,
        "countInSavings" to Rules.bool,
    ) + externalRules + deletedRule,
    nonNull = setOf(
        "name", "type", "currency", "inBudget", "archived", "startBalance", "startDate",
        "countInSavings",
    ),
    requiredOnCreate = setOf("name", "type", "currency", "inBudget", "startBalance", "startDate") + loanTermsFields,
    groups = listOf(externalGroup, loanTermsGroup),
    isValidId = ::isUuid,
)

/**
 * Same external pair as the other named entities; archived and isSystem may be left out on create
 * but can never be sent as null.
 */
internal fun category() = EntitySchema(
    type = EntityType.CATEGORY,
    serializer = CategoryFields.serializer(),
    rules = mapOf(
        "parentId" to Rules.uuid,
        "name" to Rules.nonBlankText,
        "kind" to Enums.categoryKind,
        "archived" to Rules.bool,
        "isSystem" to Rules.bool,
        "color" to Rules.long,
        "icon" to Rules.text,
    ) + externalRules + deletedRule,
    nonNull = setOf("name", "kind", "archived", "isSystem"),
    requiredOnCreate = setOf("name", "kind"),
    groups = listOf(externalGroup),
    isValidId = ::isUuid,
)

/**
 * Only a non-blank name is required on create.
 */
internal fun payee() = EntitySchema(
    type = EntityType.PAYEE,
    serializer = PayeeFields.serializer(),
    rules = mapOf("name" to Rules.nonBlankText) + externalRules + deletedRule,
    nonNull = setOf("name"),
    requiredOnCreate = setOf("name"),
    groups = listOf(externalGroup),
    isValidId = ::isUuid,
)

/**
 * archived is non-null but optional on create.
 */
internal fun tag() = EntitySchema(
    type = EntityType.TAG,
    serializer = TagFields.serializer(),
    rules = mapOf(
        "name" to Rules.nonBlankText,
        "archived" to Rules.bool,
    ) + externalRules + deletedRule,
    nonNull = setOf("name", "archived"),
    requiredOnCreate = setOf("name"),
    groups = listOf(externalGroup),
    isValidId = ::isUuid,
)

/**
 * Creation needs the whole shape group plus date, so every new operation goes through
 * shapeConsistent. An update touching any form or original field must resend all ten.
 */
internal fun operation() = EntitySchema(
    type = EntityType.OPERATION,
    serializer = OperationFields.serializer(),
    rules = formRules + mapOf(
        "date" to Rules.date,
        "comment" to Rules.text,
        "recurringOperationId" to Rules.uuid,
        "originalPayee" to Rules.text,
        "originalAmount" to Rules.positiveLong,
        "originalCurrency" to Rules.currency,
        "conversionSource" to Enums.conversionSource,
        "tagIds" to Rules.sortedUuids,
    ) + externalRules + deletedRule,
    nonNull = setOf("kind", "date", "tagIds"),
    requiredOnCreate = formFields + originalFields + "date",
    groups = listOf(originalGroup, externalGroup),
    shapeGroup = formFields + originalFields,
    isShapeConsistent = { shapeConsistent(it) },
    isValidId = ::isUuid,
)

/** Checks that the operation form fields fit the operation kind. */
private fun shapeConsistent(f: Map<String, JsonElement>): Boolean {
    // A field counts as present only when it is sent with a non-null value.
    fun present(name: String): JsonElement? = f[name].takeUnless { it.isNullish() }

    // present() treats a sent null the same as an absent key.
    val outcome = present("outcomeAccountId")
    val income = present("incomeAccountId")
    // This parses as (outcome != null) != (amount != null), so an account and its amount must come
    // together. An outcomeAccountId with a null outcomeAmount gives true != false and fails.
    if (outcome != null != (present("outcomeAmount") != null)) return false
    if (income != null != (present("incomeAmount") != null)) return false
    // Every present amount must be positive.
    for (amount in listOf(present("outcomeAmount"), present("incomeAmount"))) {
        // A value whose longValue is null counts as 0 and fails.
        if (amount != null && (amount.longValue() ?: 0L) <= 0L) return false
    }
    // The original-amount fields are all present or all absent.
    val origGroup = originalFields.map { present(it) != null }.distinct()
    // After this check the list holds exactly one flag, so single() reads the shared all-present
    // or all-absent state.
    if (origGroup.size != 1) return false
    val hasOriginal = origGroup.single()
    val payee = present("payeeId")
    // An unknown or missing kind fails. TRANSFER needs two different accounts, no payee and no
    // original amount. DEBT needs exactly one account side and a payee, allows categoryId only on
    // the outcome side, and forbids an original amount.
    return when (f["kind"]?.stringValue()) {
        "EXPENSE" -> outcome != null && income == null
        "INCOME" -> income != null && outcome == null
        "TRANSFER" -> outcome != null && income != null && outcome != income &&
            payee == null && !hasOriginal
        "DEBT" -> outcome != null != (income != null) &&
            (present("categoryId") == null || outcome != null) &&
            payee != null && !hasOriginal
        else -> false
    }
}

/**
 * originalFields are not in these rules, so an accepted recurring patch never carries them. In
 * shapeConsistent they then read as all absent, and hasOriginal is false.
 */
internal fun recurringOperation() = EntitySchema(
    type = EntityType.RECURRING_OPERATION,
    serializer = RecurringOperationFields.serializer(),
    rules = formRules + mapOf(
        "comment" to Rules.text,
        "startDate" to Rules.date,
        "endDate" to Rules.date,
        "intervalUnit" to Enums.periodUnit,
        "intervalStep" to Rules.positiveInt,
        "weekdays" to Rules.weekdays,
        "monthDay" to Rules.monthDay,
        "occurrenceCount" to Rules.positiveInt,
        "trackFrom" to Rules.date,
    ) + externalRules + deletedRule,
    nonNull = setOf("kind", "startDate", "intervalUnit", "intervalStep"),
    requiredOnCreate = formFields + recurrenceFields,
    groups = listOf(externalGroup, recurrenceGroup),
    // Form shape (same rules for operation and template), applied whenever the shape is sent.
    shapeGroup = formFields,
    isShapeConsistent = { shapeConsistent(it) },
    isValidId = ::isUuid,
)

/**
 * The id has the form uuid|date, and crossCheck ties those two parts to recurringOperationId and
 * date.
 */
internal fun recurringOccurrence() = EntitySchema(
    type = EntityType.RECURRING_OCCURRENCE,
    serializer = RecurringOccurrenceFields.serializer(),
    rules = mapOf(
        "recurringOperationId" to Rules.uuid,
        "date" to Rules.date,
        "state" to Enums.occurrenceState,
        "operationId" to Rules.uuid,
    ) + deletedRule,
    nonNull = setOf("recurringOperationId", "date", "state"),
    requiredOnCreate = setOf("recurringOperationId", "date", "state", "operationId"),
    // POSTED requires operationId, but SKIPPED forbids it: bidirectional state/operationId invariant.
    groups = listOf(
        FieldGroup(setOf("state", "operationId")) { f ->
            when (f["state"]?.stringValue()) {
                "POSTED" -> !f["operationId"].isNullish()
                "SKIPPED" -> f["operationId"].isNullish()
                else -> false
            }
        },
    ),
    isValidId = { id -> id.split('|').let { it.size == 2 && isUuid(it[0]) && isDate(it[1]) } },
    crossCheck = { id, f -> keyMatches(id, f, listOf("recurringOperationId", "date")) },
)

/**
 * The id has the form categoryId|month. amount and currency must be sent as a pair.
 */
internal fun budgetAllocation() = EntitySchema(
    type = EntityType.BUDGET_ALLOCATION,
    serializer = BudgetAllocationFields.serializer(),
    rules = mapOf(
        "categoryId" to Rules.uuid,
        "month" to Rules.month,
        "amount" to Rules.long,
        "currency" to Rules.currency,
    ) + externalRules + deletedRule,
    nonNull = setOf("categoryId", "month", "amount", "currency"),
    requiredOnCreate = setOf("categoryId", "month", "amount", "currency"),
    groups = listOf(amountCurrency, externalGroup),
    isValidId = { id -> id.split('|').let { it.size == 2 && isUuid(it[0]) && isMonth(it[1]) } },
    crossCheck = { id, f -> keyMatches(id, f, listOf("categoryId", "month")) },
)

/**
 * The id is a bare uuid, so keyMatches compares categoryId with the whole id; a goal's id
 * therefore equals its category's id.
 */
internal fun categoryGoal() = EntitySchema(
    type = EntityType.CATEGORY_GOAL,
    serializer = CategoryGoalFields.serializer(),
    rules = mapOf(
        "categoryId" to Rules.uuid,
        "type" to Enums.goalType,
        "amount" to Rules.long,
        "currency" to Rules.currency,
        "targetMonth" to Rules.month,
    ) + deletedRule,
    nonNull = setOf("categoryId", "type", "amount", "currency"),
    requiredOnCreate = setOf("categoryId", "type", "amount", "currency"),
    groups = listOf(amountCurrency),
    isValidId = ::isUuid,
    crossCheck = { id, f -> keyMatches(id, f, listOf("categoryId")) },
)

internal fun exchangeRate() = EntitySchema(
    type = EntityType.EXCHANGE_RATE,
    serializer = ExchangeRateFields.serializer(),
    rules = mapOf(
        "date" to Rules.date,
        "baseCurrency" to Rules.currency,
        "quoteCurrency" to Rules.currency,
        "rate" to Rules.positiveLong,
        "source" to Rules.oneOf("MANUAL"),
    ) + deletedRule,
    nonNull = setOf("date", "baseCurrency", "quoteCurrency", "rate", "source"),
    requiredOnCreate = setOf("date", "baseCurrency", "quoteCurrency", "rate", "source"),
    isValidId = { id ->
        id.split('|').let {
            // There must be three parts, date|base|quote, and the two currencies must differ.
            it.size == 3 && isDate(it[0]) && isCurrency(it[1]) && isCurrency(it[2]) && it[1] != it[2]
        }
    },
    crossCheck = { id, f -> keyMatches(id, f, listOf("date", "baseCurrency", "quoteCurrency")) },
)

/**
 * The id must be 1 to 256 characters, none below code 0x20.
 */
internal fun setting() = EntitySchema(
    type = EntityType.SETTING,
    serializer = SettingFields.serializer(),
    rules = mapOf("value" to Rules.text) + deletedRule,
    nonNull = setOf("value"),
    requiredOnCreate = setOf("value"),
    isValidId = { id -> id.length in 1..256 && id.all { it.code >= 0x20 } },
    // Only these settings are synced; their values get strict validation.
    syncedIds = setOf("main_currency", "budget_start_month"),
    crossCheck = { id, f ->
        val v = f["value"]
        val ok = when {
            // A null value passes here; whether null is allowed at all is decided earlier by
            // nonNull.
            v.isNullish() -> true
            // syncedIds already rejects other ids, so the else branch serves only
            // budget_start_month.
            id == "main_currency" -> Rules.currency(v!!)
            else -> Rules.month(v!!)
        }
        if (ok) null else invalid("Setting '$id' has an invalid value")
    },
)

/**
 * Only deletedAt has a rule, and nothing is required, so a patch can carry no other non-null
 * field.
 */
internal fun hiddenRecurringPattern() = EntitySchema(
    type = EntityType.HIDDEN_RECURRING_PATTERN,
    serializer = HiddenRecurringPatternFields.serializer(),
    rules = deletedRule,
    isValidId = { id -> id.length in 1..256 && id.all { it.code >= 0x20 } },
)

/** The key fields embedded in the composite id must match the values in the fields. */
private fun keyMatches(id: String, f: Map<String, JsonElement>, names: List<String>): ValidationError? {
    // Part i of the id is compared with the field at index i of names. Fields not sent are
    // skipped, so partial patches pass. For example, an exchange-rate id with parts [d, USD, EUR]
    // and a baseCurrency of EUR fails as INVALID_ID.
    val parts = id.split('|')
    names.forEachIndexed { i, name ->
        val v = f[name]
        if (v != null && v.stringValue() != parts[i]) {
            return ValidationError(RejectReason.INVALID_ID, "Field '$name' does not match the record id")
        }
    }
    return null
}
