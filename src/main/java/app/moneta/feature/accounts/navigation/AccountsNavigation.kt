/*
 * Registers two type-safe destinations and hands the same Navigator to each screen, so the screens
 * drive navigation themselves. The editor destination reads its route arguments and picks a screen
 * by whether an account id is present.
 */
package app.moneta.feature.accounts.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import app.moneta.core.navigation.AccountEditorRoute
import app.moneta.core.navigation.AccountsRoute
import app.moneta.core.navigation.Navigator
import app.moneta.feature.accounts.card.AccountCardScreen
import app.moneta.feature.accounts.editor.AccountFormScreen
import app.moneta.feature.accounts.list.AccountsScreen

/** Registers the Accounts graph: the list of accounts and the editor/card route. */
fun NavGraphBuilder.accountsGraph(navigator: Navigator) {
    composable<AccountsRoute> {
        AccountsScreen(navigator = navigator)
    }
    composable<AccountEditorRoute> { entry ->
        val accountId = entry.toRoute<AccountEditorRoute>().accountId
        // A null id shows the form with only the navigator, so the form is never opened with an
        // id.
        if (accountId == null) {
            AccountFormScreen(navigator = navigator)
        } else {
            // An existing account opens its account card.
            AccountCardScreen(navigator = navigator, accountId = accountId)
        }
    }
}
