/*
 * Supplies the custom serializer that OfficialRateSource names in its annotation.
 */
package app.moneta.sync.protocol.api

/**
 * UNKNOWN is passed alongside the full entry list.
 */
public object OfficialRateSourceSerializer : LenientEnumSerializer<OfficialRateSource>(
    "app.moneta.sync.protocol.api.OfficialRateSource",
    OfficialRateSource.entries, OfficialRateSource.UNKNOWN,
)
