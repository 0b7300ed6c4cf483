package app.moneta.feature.operations.di

import app.moneta.feature.operations.deletion.di.deletionModule
import app.moneta.feature.operations.entry.di.entryModule
import app.moneta.feature.operations.feed.di.feedModule
import app.moneta.feature.operations.picker.di.pickerModule
import app.moneta.feature.operations.recurring.di.recurringModule
import org.koin.dsl.module

/**
 * Aggregated operations-domain module, made of the `deletion`, `feed`, `entry`, `picker`, and
 * `recurring` sub-modules.
 */
val operationsModule = module {
    // Loading this one module also loads all five included sub-modules, so callers need not list
    // them separately.
    includes(deletionModule, feedModule, entryModule, pickerModule, recurringModule)
}
