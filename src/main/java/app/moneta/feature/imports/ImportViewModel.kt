package app.moneta.feature.imports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.repository.AccountRepository
import app.moneta.imports.zenmoney.ZenmoneyDiffSource
import app.moneta.imports.zenmoney.ZenmoneyImporter
import app.moneta.imports.zenmoney.ZenmoneyMapper
import app.moneta.imports.zenmoney.ZenmoneyTokenStore
import app.moneta.imports.zenmoney.dto.ZenmoneyDiff
import app.moneta.imports.zenmoney.model.ImportStage
import app.moneta.imports.zenmoney.model.RecurringCandidate
import app.moneta.imports.zenmoney.model.ZenmoneyFetchError
import app.moneta.imports.zenmoney.model.ZenmoneyToken

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Drives the Zenmoney import wizard: token entry → model preparation (candidate detection) →
 * optional rule selection → import with progress → summary, plus the failure/retry path.
 *
 * The token is held only while the flow is open.
 */
class ImportViewModel(
    private val diffSource: ZenmoneyDiffSource,
    private val tokenStore: ZenmoneyTokenStore,
    private val mapper: ZenmoneyMapper,
    private val importer: ZenmoneyImporter,
    private val accountRepository: AccountRepository,
    // Dispatcher for candidate detection; injectable so callers can choose where it runs.
    private val computationDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {

    private val mutableState = MutableStateFlow<ImportUiState>(
        // Start with plain token entry; whether a token is saved is published right below.
        ImportUiState.TokenInput(hasSavedToken = false),
    )

    /**
     * Set only by fetchAndPrepare and cleared on a fetch error or onDone. runImport and the
     * PREPARE_FAILED retry do nothing while it is null.
     */
    private var token: ZenmoneyToken? = null

    /** Screen state. */
    val state: StateFlow<ImportUiState> = mutableState.asStateFlow()

    private val mutableTokenSaveFailed = MutableStateFlow(false)

    /**
     * True when the import succeeded but persisting the token for reuse did not. Raised independently of [state]: the wizard
     * still advances to the summary, so a failed "remember token" must surface here
     * instead. Cleared when the token is next saved or the wizard is reset by [onDone].
     */
    val tokenSaveFailed: StateFlow<Boolean> = mutableTokenSaveFailed.asStateFlow()

    /** Ids of the previously-imported rules selected for re-import on this run. */
    private var selectedRuleIds: Set<String> = emptySet()

    init {
        // Publish only whether a token is saved; the UI state never carries the token value.
        // A token-entry state that already shows an error is left untouched.
        viewModelScope.launch {
            // This read races with user actions, so update only a clean TokenInput. A Loading,
            // error or later state set in the meantime must not be overwritten.
            val saved = readSavedToken() != null
            mutableState.update { current ->
                if (current is ImportUiState.TokenInput && current.error == null) {
                    ImportUiState.TokenInput(hasSavedToken = saved)
                } else {
                    current
                }
            }
        }
    }

    /**
     * Submits a freshly entered token. When [remember] is set and the fetch succeeded, the token is
     * saved for future imports.
     */
    fun onTokenEntered(text: String, remember: Boolean) {
        val entered = text.trim()
        // Blank or whitespace-only input is ignored, and the state does not change.
        if (entered.isEmpty()) return
        // Double-tap suppression: while a fetch is already in flight (state == Loading)
        // a repeat submit must not start a second concurrent import. Ignore it.
        if (mutableState.value !is ImportUiState.TokenInput) return
        // Loading is set before launching, so the guard above rejects a second tap right away
        // rather than after the coroutine starts.
        mutableState.value = ImportUiState.Loading
        viewModelScope.launch {
            val zen = ZenmoneyToken(entered)
            val fetched = fetchAndPrepare(zen)
            // fetched is true once the fetch succeeded and prepare ran, even if prepare ended in
            // PREPARE_FAILED. With no candidates the import is only launched, not finished, so the
            // token can be saved before its outcome is known.
            if (fetched && remember) {
                // Persist for reuse. A persist failure does not undo a successful import;
                // it only raises the save-failed flag. CancellationException is rethrown so
                // structured cancellation survives.
                try {
                    tokenStore.save(zen)
                    // A later successful save clears a flag raised by an earlier failure.
                    mutableTokenSaveFailed.value = false
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    mutableTokenSaveFailed.value = true
                }
            }
        }
    }

    /** Reuses the saved token. Shows Loading immediately. */
    fun onUseSavedToken() {
        if (mutableState.value !is ImportUiState.TokenInput) return
        mutableState.value = ImportUiState.Loading
        viewModelScope.launch {
            val saved = readSavedToken()
            if (saved == null) {
                // No saved token any more — fall back to entry.
                mutableState.value = ImportUiState.TokenInput(hasSavedToken = false)
            } else {
                fetchAndPrepare(saved)
            }
        }
    }

    /** Deletes the saved token and returns to manual entry. */
    fun onForgetToken() {
        if (mutableState.value !is ImportUiState.TokenInput) return
        viewModelScope.launch {
            // Forgetting is best-effort: on failure no error surfaces here.
            // CancellationException is propagated (structured concurrency).
            try {
                tokenStore.clear()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // Ignore: the entry form stays usable.
            }
            // Update rather than assign, so a flow that left token entry while clear() ran is not
            // reset.
            mutableState.update { current ->
                if (current is ImportUiState.TokenInput) ImportUiState.TokenInput(hasSavedToken = false) else current
            }
        }
    }

    /** Toggles one re-import candidate. */
    fun onToggleRule(id: String) {
        val rules = mutableState.value as? ImportUiState.RuleSelection ?: return
        // Symmetric toggle: with {a}, toggling a gives {} and toggling b gives {a, b}.
        val next = if (id in rules.selected) rules.selected - id else rules.selected + id
        mutableState.value = rules.copy(selected = next)
    }

    /** Selects or clears all re-import candidates at once. */
    fun onSetAllRules(selected: Boolean) {
        val rules = mutableState.value as? ImportUiState.RuleSelection ?: return
        // Select-all covers every candidate, including ones not imported before.
        mutableState.value =
            rules.copy(selected = if (selected) rules.candidates.map(RecurringCandidate::zenId).toSet() else emptySet())
    }

    /** Runs the import with the user's re-import selection. */
    fun onStartImport() {
        val rules = mutableState.value as? ImportUiState.RuleSelection ?: return
        // Kept outside the UI state so a WRITE_FAILED retry, which has no RuleSelection, reruns
        // with the same choice.
        selectedRuleIds = rules.selected
        runImport()
    }

    /**
     * Retries from the failure point (WRITE_FAILED re-runs the write; PREPARE_FAILED re-fetches
     * and re-prepares), without re-entering the token and keeping the user's rule selection.
     */
    fun onRetry() {
        val failed = mutableState.value as? ImportUiState.Failed ?: return
        when (failed.reason) {
            // No diff is passed, so the retry fetches from Zenmoney again. The selection snapshot
            // in selectedRuleIds is reused.
            ImportFailure.WRITE_FAILED -> runImport()
            ImportFailure.PREPARE_FAILED -> {
                // onDone clears the token, so this retry does nothing after the wizard has been
                // closed.
                val zen = token ?: return
                mutableState.value = ImportUiState.Loading
                viewModelScope.launch { fetchAndPrepare(zen) }
            }
        }
    }

    /** Closes the wizard: clears editing state and returns to fresh token entry. */
    fun onDone() {
        token = null
        selectedRuleIds = emptySet()
        mutableTokenSaveFailed.value = false
        viewModelScope.launch {
            val hasSaved = readSavedToken() != null
            // The state changes only after the store read completes, so the previous screen stays
            // visible until then.
            mutableState.value = ImportUiState.TokenInput(hasSavedToken = hasSaved)
        }
    }

    /**
     * Reads the saved token. A store that throws degrades to "no token" exactly like an empty
     * store, so the wizard shows token entry instead of crashing.
     */
    private suspend fun readSavedToken(): ZenmoneyToken? = try {
        tokenStore.read()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        null
    }

    private suspend fun fetchAndPrepare(value: ZenmoneyToken): Boolean {
        // On null, fetch has already moved the screen to TokenInput with the error.
        val fetched = fetch(value) ?: return false
        // The token is kept only after a successful fetch, so runImport and onRetry never reuse a
        // rejected value.
        this.token = value
        prepare(fetched)
        return true
    }

    /**
     * Fetches the full diff. On a fetch error the in-memory token is dropped and the token-entry
     * screen shows the mapped error; returns null in that case.
     */
    private suspend fun fetch(value: ZenmoneyToken): ZenmoneyDiff? {
        return try {
            diffSource.fetchFullDiff(value)
        } catch (e: ZenmoneyFetchError) {
            // Invalidate the in-memory token so a later retry can never reuse a rejected value.
            token = null
            // Re-derive whether a token is saved so the saved-token path stays offered after the error.
            val hasSaved = readSavedToken() != null
            mutableState.value = ImportUiState.TokenInput(hasSaved, e.toUi())
            null
        }
    }

    /**
     * Maps the fetched diff to candidates. A throw here is a local failure (the fetch already
     * succeeded), so it becomes PREPARE_FAILED rather than a fetch error.
     */
    private suspend fun prepare(fetched: ZenmoneyDiff) {
        try {
            val imported = importer.importedReminderIds()
            val candidates = withContext(computationDispatcher) { mapper.recurringCandidates(fetched) }
                .map { it.copy(alreadyImported = it.zenId in imported) }
            if (candidates.isEmpty()) {
                selectedRuleIds = emptySet()
                // Nothing to choose → import straight away with the diff already fetched,
                // so Zenmoney is not called a second time for the same data.
                runImport(preloaded = fetched)
            } else {
                // Previously imported rules start selected.
                val preselected = candidates.filter { it.alreadyImported }.map { it.zenId }.toSet()
                mutableState.value = ImportUiState.RuleSelection(candidates, preselected)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // The token stays set here, so onRetry can re-fetch and re-prepare without new entry.
            mutableState.value = ImportUiState.Failed(ImportFailure.PREPARE_FAILED)
        }
    }

    private fun runImport(preloaded: ZenmoneyDiff? = null) {
        val zen = token ?: return
        // Snapshot the selection so it stays stable for the in-flight run.
        val selected = selectedRuleIds
        // Placeholder with 0/0 until the importer reports its first progress.
        mutableState.value = ImportUiState.Importing(ImportStage.SETTINGS, 0, 0)
        viewModelScope.launch {
            // Reuse the diff already fetched in prepare() when available; otherwise fetch once here.
            // A failed fetch here returns to token entry.
            val zenDiff = preloaded ?: fetch(zen) ?: return@launch

            // A finished stage keeps its full total afterwards, so the multi-stage progress does not
            // collapse when the next stage restarts at done = 0: every stage that reports
            // done == total is remembered and carried forward in each progress state.
            var retired: Map<ImportStage, Int> = emptyMap()
            try {
                val report = importer.import(zenDiff, selected) { p ->
                    if (p.done == p.total) {
                        // A stage with total 0 reports done == total on its first call, so it is
                        // retired at once with total 0. For example, SETTINGS 3/3 is stored as
                        // {SETTINGS=3}, and the next stage's 0/10 is then published still carrying
                        // it.
                        retired = retired + (p.stage to p.total)
                    }
                    mutableState.value = ImportUiState.Importing(p.stage, p.done, p.total, retired)
                }
                // Account names are only needed to label balance mismatches.
                val accountNames = if (report.balanceMismatches.isEmpty()) {
                    // Skips the repository read when there is nothing to label.
                    emptyMap()
                } else {
                    readAccountNames()
                }
                mutableState.value = ImportUiState.Summary(report, accountNames)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // Any non-cancellation error from the import or its progress path lands here. A
                // fetch error inside runImport returns to token entry instead.
                mutableState.value = ImportUiState.Failed(ImportFailure.WRITE_FAILED)
            }
        }
    }

    /**
     * Reads the current accounts and maps id → name for the [ImportUiState.Summary] labels,
     * taking the first emission of the accounts flow. A read failure degrades to an empty map.
     */
    private suspend fun readAccountNames(): Map<AccountId, String> = try {
        // Only the first emission is read; an empty account list gives an empty map. With
        // duplicate ids, associate keeps the last name.
        accountRepository.observeAccounts().first().associate { it.id to it.name }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        emptyMap()
    }

    /** Maps a domain [ZenmoneyFetchError] to the presentation [FetchErrorUi]. */
    private fun ZenmoneyFetchError.toUi(): FetchErrorUi = when (this) {
        is ZenmoneyFetchError.Unauthorized -> FetchErrorUi.UNAUTHORIZED
        is ZenmoneyFetchError.Network -> FetchErrorUi.NETWORK
        is ZenmoneyFetchError.Server -> FetchErrorUi.SERVER
        is ZenmoneyFetchError.InvalidResponse -> FetchErrorUi.INVALID_RESPONSE
    }
}
