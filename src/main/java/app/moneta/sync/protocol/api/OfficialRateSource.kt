/*
 * Rate origin enum, serialized through OfficialRateSourceSerializer instead of the default
 * serializer.
 */
package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

@Serializable(with = OfficialRateSourceSerializer::class)
public enum class OfficialRateSource { CBA, MARKET, UNKNOWN }
