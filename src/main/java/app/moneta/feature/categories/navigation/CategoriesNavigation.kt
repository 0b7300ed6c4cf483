/*
 * Registers four navigation destinations on a NavGraphBuilder, and all of them move through the
 * one Navigator that is passed in. The categories and tags routes show the same list screen with
 * different starting segments. Both open the shared editor route, passing the category id as a
 * string, and the editor destination parses that string back into a CategoryId. The payees
 * destination is a simple column with static text and a back button.
 */
package app.moneta.feature.categories.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.model.category.CategoryId
import app.moneta.core.navigation.CategoriesRoute
import app.moneta.core.navigation.CategoryEditorRoute
import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.PayeesRoute
import app.moneta.core.navigation.TagsRoute
import app.moneta.feature.categories.logic.CategorySegment
import app.moneta.feature.categories.ui.CategoriesScreen
import app.moneta.feature.categories.ui.CategoryEditorScreen
import kotlin.uuid.Uuid

fun NavGraphBuilder.categoriesGraph(navigator: Navigator) {
    // Категории — открываем CategoriesScreen в `Expenses`-сегменте.
    composable<CategoriesRoute> {
        // The id travels in the route as id.value.toString(), and the editor destination turns it
        // back into a CategoryId with Uuid.parse.
        CategoriesScreen(
            initialSegment = CategorySegment.Expenses,
            onBack = { navigator.navigateBack() },
            onOpenCategory = { id: CategoryId ->
                navigator.navigateTo(CategoryEditorRoute(categoryId = id.value.toString()))
            },
        )
    }
    // Теги — открываем CategoriesScreen в `Tags`-сегменте; tap по тегу вызывает
    // тот же CategoryEditorScreen, что и для категорий.
    composable<TagsRoute> {
        CategoriesScreen(
            initialSegment = CategorySegment.Tags,
            onBack = { navigator.navigateBack() },
            onOpenCategory = { id: CategoryId ->
                navigator.navigateTo(CategoryEditorRoute(categoryId = id.value.toString()))
            },
        )
    }
    composable<CategoryEditorRoute> { entry ->
        val route = entry.toRoute<CategoryEditorRoute>()
        // A null categoryId stays null and goes to the editor unchanged. A non-null string goes
        // through Uuid.parse, which throws on text that is not a valid UUID, so this route is only
        // built from a real CategoryId as above.
        val categoryId =
            route.categoryId?.let { CategoryId(Uuid.parse(it)) }
        CategoryEditorScreen(
            categoryId = categoryId,
            onBack = { navigator.navigateBack() },
        )
    }
    // This destination loads no payee data; it shows two fixed labels and a text-style button that
    // goes back.
    composable<PayeesRoute> {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "Получатели")
            Text(text = "Экран управления получателями появится позже")
            MtButton(
                text = "Назад",
                variant = ButtonVariant.Text,
                onClick = { navigator.navigateBack() },
            )
        }
    }
}
