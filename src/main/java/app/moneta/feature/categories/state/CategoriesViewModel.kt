/*
 * Builds the categories screen state by merging the category, operation and tag streams with three
 * local UI flags (segment, expanded ids, archive panel) into one StateFlow, and runs tag create,
 * rename, archive and delete commands. Every repository emission or flag change rebuilds the whole
 * state: the category tree for the current segment, plus a tag list sorted case-insensitively with
 * per-tag usage counts. Tag commands run in viewModelScope. A DomainException becomes text on a
 * buffered channel exposed as messages.
 */
package app.moneta.feature.categories.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.TagRepository
import app.moneta.core.model.tag.TagId
import app.moneta.core.model.tag.TagInput
import app.moneta.feature.categories.logic.CategoriesTree
import app.moneta.feature.categories.logic.CategoryMessages
import app.moneta.feature.categories.logic.CategorySegment

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** ViewModel da feature Categorias e do gerenciamento de tags. */
class CategoriesViewModel(
    categories: CategoryRepository,
    operations: OperationRepository,
    private val tags: TagRepository,
    initialSegment: CategorySegment,
) : ViewModel() {
    private val segment = MutableStateFlow(initialSegment)
    private val expanded = MutableStateFlow<Set<CategoryId>>(emptySet())
    private val archiveOpen = MutableStateFlow(false)

    /**
     * The three repository streams are bundled into a Triple so the outer combine takes four flows
     * instead of six, since the typed combine overloads stop at five.
     */
    private val content =
        combine(
            categories.observeCategories(includeArchived = true),
            operations.observeOperations(),
            tags.observeTags(includeArchived = true),
        ) { allCategories, operations, tags -> Triple(allCategories, operations, tags) }

    /**
     * Emits CategoriesState(segment = initialSegment) until the first combined value arrives.
     * WhileSubscribed keeps the upstream alive five seconds after the last collector leaves, so a
     * brief resubscription does not restart the repository streams.
     */
    val state: StateFlow<CategoriesState> =
        combine(content, segment, expanded, archiveOpen) { (allCategories, operations, tags), segment, expanded, archiveOpen ->
            val tree = CategoriesTree.build(allCategories, operations, segment)
            // Counts how many times each tag id appears across all operations. For example,
            // operations tagged [A, B] and [A] give A=2 and B=1, and a tag used nowhere gets 0
            // below.
            val usage = operations.flatMap(Operation::tagIds).groupingBy { it }.eachCount()
            val tagState =
                tags
                    .sortedBy { it.name.lowercase() }
                    .map { TagEntry(it.id, it.name, it.archived, usage[it.id] ?: 0) }
            CategoriesState(
                false,
                segment = segment,
                groups = tree.groups,
                archived = tree.archived,
                expanded = expanded,
                archiveOpen = archiveOpen,
                tags = tagState,
            )
        }.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            CategoriesState(segment = initialSegment),
        )

    /**
     * With BUFFERED capacity, send does not suspend while no one collects. Because of
     * receiveAsFlow, each message goes to only one collector.
     */
    private val messageChannel = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = messageChannel.receiveAsFlow()

    fun setSegment(value: CategorySegment) {
        segment.value = value
    }

    /**
     * Adds the id when it is absent and removes it when present, so repeated calls alternate.
     */
    fun toggle(id: CategoryId) =
        expanded.update { current -> if (id in current) current - id else current + id }

    fun toggleArchive() = archiveOpen.update { !it }

    fun createTag(name: String) =
        tagAction(CategoryMessages::saveTag) { tags.create(TagInput(name = name.trim(), archived = false)) }

    fun renameTag(
        id: TagId,
        name: String,
    ) = tagAction(CategoryMessages::saveTag) {
        // Keeps the tag's current archived flag from the latest state snapshot. If the id is not
        // in that snapshot, archived is sent as false.
        val current = state.value.tags.firstOrNull { it.id == id }
        tags.update(
            id,
            TagInput(name = name.trim(), archived = current?.archived ?: false),
        )
    }

    fun setTagArchived(
        id: TagId,
        archived: Boolean,
    ) = tagAction(CategoryMessages::saveTag) {
        // If the id is not in the current state, nothing is updated and no message is sent.
        val current = state.value.tags.firstOrNull { it.id == id } ?: return@tagAction
        tags.update(id, TagInput(name = current.name, archived = archived))
    }

    fun deleteTag(id: TagId) = tagAction(CategoryMessages::deleteTag) { tags.delete(id) }

    /**
     * Only DomainException is turned into a message. Any other exception propagates out of the
     * launched coroutine.
     */
    private fun tagAction(
        message: (DomainException) -> String,
        action: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            try {
                action()
            } catch (exception: DomainException) {
                messageChannel.send(message(exception))
            }
        }
    }

    private companion object {
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
