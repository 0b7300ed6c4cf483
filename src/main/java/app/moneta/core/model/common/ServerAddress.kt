package app.moneta.core.model.common

/**
 * The family sync server the app talks to: the saved address if set, else the address
 * the build is configured with, else null.
 */
public fun resolveServerAddress(saved: String?, builtIn: String?): String? =
    listOf(saved, builtIn).map { it?.trim()?.trimEnd('/') ?: "" }.firstOrNull { it.isNotEmpty() }
