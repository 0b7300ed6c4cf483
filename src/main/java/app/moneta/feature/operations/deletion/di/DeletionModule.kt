package app.moneta.feature.operations.deletion.di

import app.moneta.core.model.repository.OperationRepository
import app.moneta.feature.operations.deletion.OperationDeletion
import app.moneta.feature.operations.deletion.RepositoryOperationDeletion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.dsl.module

/**
 * [OperationDeletion] wiring: a repository-backed deletion running in a [CoroutineScope]
 * owned by the module (supervisor job on the default dispatcher).
 */
val deletionModule = module {
    // Registered as single, so every caller shares one instance and one scope; the supervisor job
    // stops a failed child job from cancelling the others.
    single<OperationDeletion> {
        RepositoryOperationDeletion(
            get<OperationRepository>(),
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
        )
    }
}
