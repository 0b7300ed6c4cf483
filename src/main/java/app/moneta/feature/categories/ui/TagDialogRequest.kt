/*
 * Wraps a nullable tag entry so it travels as a single value.
 */
package app.moneta.feature.categories.ui

import app.moneta.feature.categories.state.TagEntry

internal data class TagDialogRequest(val tag: TagEntry?)
