package app.moneta.imports.zenmoney

import app.moneta.imports.zenmoney.dto.ZenmoneyDiff
import app.moneta.imports.zenmoney.model.ZenmoneyToken

/**
 * Fetches a full ZenMoney account diff for the given API token.
 */
interface ZenmoneyDiffSource {
    /**
     * Suspends until the whole diff is loaded; the token is supplied per call.
     */
    suspend fun fetchFullDiff(token: ZenmoneyToken): ZenmoneyDiff
}
