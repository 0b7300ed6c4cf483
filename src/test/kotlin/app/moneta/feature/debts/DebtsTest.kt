/*
 * Drives the running app from the accounts tab to one person's debt card and checks the card's
 * totals after two debt entries. The entries are written straight through the repositories. The
 * Host rule wraps the activity rule, so it is set up before the activity starts and torn down
 * after it.
 */
package app.moneta.feature.debts

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import app.moneta.android.MainActivity
import app.moneta.core.designsystem.format.*
import app.moneta.core.model.money.*
import app.moneta.core.model.operation.*
import app.moneta.core.model.repository.*
import app.moneta.feature.accounts.*
import app.moneta.stubs.Host
import kotlinx.datetime.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebtsTest {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(app)

    /** Lent 10 000 ֏, got 3 000 ֏ back: the person card shows 7 000 ֏ owed to me. */
    @Test fun personBalanceAfterTwoEntries() {
        val account = newAccount("Наличные", "AMD", 10_000_000)
        val anna = db { koin<PayeeRepository>().create("Аня") }
        val operations = koin<OperationRepository>()
        db {
            // Amounts are in minor units: 1 000 000 is 10 000 ֏ and 300 000 is 3 000 ֏.
            operations.create(OperationInput(LocalDate(2024, 3, 1), OperationDetails.Debt(account, 1_000_000, DebtDirection.GIVEN, anna), null, emptySet()))
            operations.create(OperationInput(LocalDate(2024, 3, 5), OperationDetails.Debt(account, 300_000, DebtDirection.RECEIVED, anna), null, emptySet()))
        }
        // Uses the app's own formatter with no sign, so the expected texts match what the screen
        // renders.
        fun amd(minor: Long) = formatAmount(Money(minor, CurrencyCode("AMD")), AmountSign.None)
        app.tap("Счета")
        app.tap("Мне должны")
        app.shows("Долги")
        app.tap("Аня")
        app.shows("Вам должны")
        // 1 000 000 − 300 000 = 700 000, the amount still owed to me.
        app.shows(amd(700_000))
        // The summary line joins both totals, formatted the same way.
        app.onNodeWithText("выдано ${amd(1_000_000)} · возвращено ${amd(300_000)}").assertExists()
        app.onNodeWithText("Вернули долг").assertExists()
    }
}
