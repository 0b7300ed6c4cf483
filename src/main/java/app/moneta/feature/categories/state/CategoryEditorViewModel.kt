package app.moneta.feature.categories.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.designsystem.mapping.categoryColorOf
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryInput
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.operation.OperationFilter
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.feature.categories.logic.CategoryForm
import app.moneta.feature.categories.logic.CategoryFormResult
import app.moneta.feature.categories.logic.CategoryMessages
import app.moneta.feature.categories.logic.categoryId
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Editeur d'une categorie : la creer, la modifier, l'archiver ou la
 * supprimer.
 */
class CategoryEditorViewModel(
    private val categories: CategoryRepository,
    operations: OperationRepository,
    recurring: RecurringOperationRepository,
    private val categoryId: CategoryId?,
    presetParent: CategoryId?,
    presetKind: CategoryKind?,
) : ViewModel() {

    /** Le brouillon saisi ; null le temps du chargement asynchrone. */
    private val form = MutableStateFlow<CategoryForm?>(null)

    /** La categorie editee n'existe pas, ou elle est reservee au systeme. */
    private val notFound = MutableStateFlow(false)

    /**
     * Suppression refusee par le depot : une fois vraie, l'editeur ne propose
     * plus la suppression.
     */
    private val deleteRefused = MutableStateFlow(false)

    /** Cette categorie porte-t-elle une operation, simple ou recurrente ? */
    private val referenced = when (categoryId) {
        // Creation : une categorie nouvelle n'a pas encore d'operation.
        null -> flowOf(false)

        else -> combine(
            operations.observeOperations(OperationFilter(categoryId = categoryId)),
            recurring.observeRecurringOperations(),
        ) { operations, recurring ->
            operations.isNotEmpty() || recurring.any { it.details.categoryId() == categoryId }
        }
    }

    /**
     * The draft is filled only here, from a single read of the tree. Later tree changes reach the
     * screen through state but never overwrite what the user typed.
     */
    init {
        viewModelScope.launch {
            // Une seule lecture de l'arborescence suffit pour initialiser le
            // brouillon.
            val tree = categories.observeCategories(includeArchived = true).first()

            if (categoryId == null) {
                // An unknown preset parent falls back to presetKind. A BOTH parent with presetKind
                // INCOME gives INCOME, with no presetKind it gives EXPENSE.
                val parent = presetParent?.let { id -> tree.find { it.id == id } }
                form.value = CategoryForm(
                    // Une sous-categorie prend la famille de son parent (sauf
                    // BOTH) ; a defaut, la famille fournie, puis une depense.
                    kind = parent?.kind?.takeUnless { it == CategoryKind.BOTH }
                        ?: presetKind
                        ?: CategoryKind.EXPENSE,
                    parentId = parent?.id,
                )
            } else {
                // The tree includes archived categories, so an archived category can still be
                // opened and edited.
                val category = tree.find { it.id == categoryId && !it.isSystem }
                // Une categorie du systeme ne s'edite pas, et une categorie
                // disparue non plus.
                if (category == null) {
                    notFound.value = true
                    return@launch
                }
                originalParentId = category.parentId
                originalKind = category.kind
                originalArchived = category.archived
                form.value = CategoryForm(
                    name = category.name,
                    kind = category.kind,
                    parentId = category.parentId,
                    colorIndex = categoryColorOf(category.color, category.id).ordinal,
                    // L'icone par defaut d'une sous-categorie n'est pas reprise
                    // dans le brouillon.
                    icon = category.icon?.takeIf {
                        category.parentId == null || it != "category"
                    },
                    archived = category.archived,
                )
            }
        }
    }

    /**
     * WhileSubscribed keeps the upstream flows active for 5 s after the last collector leaves, so
     * a short gap in collection does not restart them.
     */
    val state: StateFlow<CategoryEditorState> = combine(
        form,
        notFound,
        categories.observeCategories(includeArchived = true),
        referenced,
        deleteRefused,
    ) { form, notFound, tree, referenced, deleteRefused ->
        when {
            notFound -> CategoryEditorState.NotFound
            // notFound is tested first because the draft stays null forever once the category is
            // found missing, so Loading would otherwise never end.
            form == null -> CategoryEditorState.Loading

            else -> {
                val hasChildren = categoryId != null && tree.any { it.parentId == categoryId }
                val canDelete = categoryId != null &&
                    !hasChildren &&
                    !referenced &&
                    !deleteRefused

                // canOfferDelete reads the archived flag from opening, not the draft's. A category
                // archived at opening is offered archiving only when it could also be deleted.
                CategoryEditorState.Ready(
                    form = form,
                    isEdit = categoryId != null,
                    parents = CategoryForm.parentCandidates(
                        tree,
                        form.kind,
                        categoryId,
                        keptParent(form.kind),
                    ),
                    hasChildren = hasChildren,
                    canDelete = canDelete,
                    canOfferDelete = categoryId != null && (canDelete || !originalArchived),
                )
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), CategoryEditorState.Loading)

    /** Messages a afficher : erreurs de validation et refus du depot. */
    private val messageChannel = Channel<String>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each message to a single collector. Messages sent while nobody collects
     * wait in the buffer.
     */
    val messages: Flow<String> = messageChannel.receiveAsFlow()

    /** Signale que l'ecran peut se fermer. */
    private val closedChannel = Channel<Unit>(Channel.BUFFERED)
    val closed: Flow<Unit> = closedChannel.receiveAsFlow()

    /** Garde-fou contre un double tap sur "Enregistrer" pendant l'ecriture. */
    private var saving = false

    /** Famille de la categorie lors de son chargement ; null a la creation. */
    private var originalKind: CategoryKind? = null

    /** Parent a l'ouverture ; null a la creation. Lu par [keptParent]. */
    private var originalParentId: CategoryId? = null

    /** Etat d'archivage a l'ouverture ; false a la creation. */
    private var originalArchived = false

    fun setName(value: String) = change { it.copy(name = value) }

    /**
     * The tree is read asynchronously, so the update applies to whatever draft exists when it
     * returns. The opening parent is kept only while the kind equals the original one.
     */
    fun setKind(value: CategoryKind) {
        viewModelScope.launch {
            val tree = categories.observeCategories(includeArchived = true).first()

            // Le parent choisi n'est garde que s'il reste permis pour la
            // nouvelle famille.
            form.update { current ->
                current?.copy(
                    kind = value,
                    parentId = current.parentId.takeIf { id ->
                        id == keptParent(value) ||
                            tree.any { parent ->
                                parent.id == id && CategoryForm.isAllowedParent(parent, value)
                            }
                    },
                )
            }
        }
    }

    fun setParent(value: CategoryId?) = change { it.copy(parentId = value) }

    fun setColor(index: Int) = change { it.copy(colorIndex = index) }

    fun setIcon(name: String) = change {
        it.copy(
            // Pour une sous-categorie, choisir a nouveau l'icone actuelle
            // l'efface.
            icon = if (it.parentId != null && it.icon == name) null else name,
        )
    }

    fun setArchived(value: Boolean) = change { it.copy(archived = value) }

    /**
     * saving is reset on invalid input and on failure but not on success, so taps after a
     * successful write are ignored while the screen closes. archive() shares the flag, so the two
     * never write at the same time.
     */
    fun save() {
        val current = form.value

        // Un appel du bouton s'ignore le temps de l'ecriture.
        if (current == null || saving) return

        saving = true

        viewModelScope.launch {
            val tree = categories.observeCategories(includeArchived = true).first()

            // Validation is checked against a fresh tree read, not the one used for the screen
            // state.
            val result = current.validate(tree, categoryId, keptParent(current.kind))
            val input = when (result) {
                is CategoryFormResult.Invalid -> {
                    saving = false
                    messageChannel.send(result.error.text)
                    return@launch
                }
                is CategoryFormResult.Valid -> result.input
            }

            try {
                if (categoryId != null) categories.update(categoryId, input) else categories.create(input)
                closedChannel.send(Unit)
            } catch (problem: DomainException) {
                saving = false
                // The second argument tells whether the draft is a subcategory.
                messageChannel.send(CategoryMessages.saveCategory(problem, current.parentId != null))
            }
        }
    }

    fun delete() {
        val targetId = categoryId ?: return

        viewModelScope.launch {
            try {
                categories.delete(targetId)
                closedChannel.send(Unit)
            } catch (problem: DomainException.Conflict) {
                // Categorie encore utilisee : la suppression n'est plus proposee.
                deleteRefused.value = true
                messageChannel.send(CategoryMessages.deleteCategory(problem))
            } catch (exception: DomainException) {
                // Any other domain failure leaves deletion offered, so it can be tried again.
                messageChannel.send(CategoryMessages.deleteCategory(exception))
            }
        }
    }

    fun archive() {
        val targetId = categoryId
        if (targetId == null || saving) return

        saving = true

        viewModelScope.launch {
            // The stored category is reread, so unsaved changes in the draft are not written. Only
            // the archived flag is forced to true.
            val category = categories.observeCategory(targetId).first()
            if (category == null) {
                // A category that has disappeared is ignored without a message, but the guard is
                // released.
                saving = false
                return@launch
            }

            try {
                // Seul l'etat d'archivage change.
                categories.update(
                    targetId,
                    CategoryInput(
                        category.parentId,
                        category.name,
                        category.kind,
                        true,
                        category.color,
                        category.icon,
                    ),
                )
                closedChannel.send(Unit)
            } catch (exception: DomainException) {
                saving = false
                messageChannel.send(CategoryMessages.saveCategory(exception, category.parentId != null))
            }
        }
    }

    /**
     * Retries until the compare-and-set succeeds, so the transform may run more than once and must
     * have no side effects. A null draft stays null: edits made while loading are dropped.
     */
    private fun change(transform: (CategoryForm) -> CategoryForm) {
        do {
            val current = form.value
            val next = current?.let(transform)
        } while (!form.compareAndSet(current, next))
    }

    /**
     * Parent a l'ouverture, garde tant que la famille n'a pas change. A la
     * creation il n'y a rien a garder.
     */
    private fun keptParent(kind: CategoryKind): CategoryId? =
        originalParentId.takeIf { kind == originalKind }

    private companion object {
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
