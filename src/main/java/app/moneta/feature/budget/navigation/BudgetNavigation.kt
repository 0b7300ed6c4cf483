/*
 * Wires two navigation destinations into the budget screen. Each one decodes its typed route and
 * hands off to a shared composable, which picks the month, gets view models keyed by that month,
 * and maps screen callbacks onto editor routes. The envelope route differs only by preselecting a
 * category sheet and supplying a back action. The plain budget route passes null for both, so
 * BudgetScreen gets no back handler there.
 */
package app.moneta.feature.budget.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute

import app.moneta.core.model.category.CategoryId
import app.moneta.core.navigation.BudgetRoute
import app.moneta.core.navigation.CategoryEditorRoute
import app.moneta.core.navigation.EnvelopeDetailsRoute
import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.feature.budget.state.AllocateViewModel
import app.moneta.feature.budget.state.BudgetViewModel
import app.moneta.feature.budget.ui.BudgetScreen
import app.moneta.feature.budget.ui.BudgetSheet

import kotlin.time.Clock
import kotlin.uuid.Uuid

import kotlinx.datetime.TimeZone
import kotlinx.datetime.YearMonth
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.yearMonth

import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Registers the Budget and Envelope Details destinations. Each VM is resolved
 * via `koinViewModel` (with the month baked into the key/param). Editor
 * navigation is wired directly against the [Navigator].
 */
public fun NavGraphBuilder.budgetGraph(navigator: Navigator) {
    composable<BudgetRoute> { entry ->
        val route = entry.toRoute<BudgetRoute>()
        BudgetDestination(month = route.month, envelope = null, onBack = null, navigator = navigator)
    }
    composable<EnvelopeDetailsRoute> { entry ->
        val route = entry.toRoute<EnvelopeDetailsRoute>()
        // An unparseable category id opens the budget without an envelope sheet.
        val id = runCatching { CategoryId(Uuid.parse(route.categoryId)) }.getOrNull()
        // Remembering the bound reference per navigator gives BudgetScreen the same callback
        // object across recompositions instead of a fresh reference each time.
        val onBack = remember(navigator) { navigator::navigateBack }
        BudgetDestination(
            month = route.month,
            envelope = id,
            onBack = onBack,
            navigator = navigator,
        )
    }
}

@Composable
private fun BudgetDestination(
    month: String?,
    envelope: CategoryId?,
    onBack: (() -> Unit)?,
    navigator: Navigator,
) {
    // Default to the current calendar month when the route carries no
    // parseable month.
    val clock: Clock = koinInject()
    // Computed once per clock instance in the system time zone, so it stays fixed while this
    // destination remains composed with the same clock.
    val today = remember(clock) { clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.yearMonth }
    // Null and malformed strings both fall back to today; the parse result is cached per month
    // string.
    val resolvedMonth = remember(month) { month?.let { runCatching { YearMonth.parse(it) }.getOrNull() } } ?: today

    // Embedding the month in the key gives each month its own BudgetViewModel, so a different
    // month never reuses one built for another.
    val vm: BudgetViewModel = koinViewModel(
        key = "budget-$resolvedMonth",
        parameters = { parametersOf(resolvedMonth) },
    )
    // Being composable, the factory lets BudgetScreen request an allocation view model for any
    // month it chooses, one instance per month key.
    val allocateFactory: @Composable (YearMonth) -> AllocateViewModel = { m ->
        koinViewModel(key = "allocate-$m", parameters = { parametersOf(m) })
    }

    val initialSheet = envelope?.let { BudgetSheet.Envelope(it) }

    // Ids are stringified for the routes; posting a recurring item opens the operation editor with
    // the recurring id and occurrence date rather than an operation id.
    BudgetScreen(
        viewModel = vm,
        currentMonth = resolvedMonth,
        allocateViewModel = allocateFactory,
        initialSheet = initialSheet,
        onBack = onBack,
        onOpenOperation = { navigator.navigateTo(OperationEditorRoute(operationId = it.value.toString())) },
        onPostRecurring = { id, date ->
            navigator.navigateTo(
                OperationEditorRoute(recurringId = id.value.toString(), occurrenceDate = date.toString()),
            )
        },
        onNewCategory = { navigator.navigateTo(CategoryEditorRoute()) },
    )
}
