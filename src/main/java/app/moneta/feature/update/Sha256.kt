package app.moneta.feature.update

/** True when [actualHex] equals [expected], ignoring surrounding whitespace and case. */
internal fun hashMatches(expected: String, actualHex: String): Boolean =
    expected.trim().equals(actualHex.trim(), ignoreCase = true)
