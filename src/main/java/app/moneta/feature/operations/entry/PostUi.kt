/*
 * Immutable Compose values: a badge, plan text, and a switch's visibility, state and subtitle.
 */
package app.moneta.feature.operations.entry

import androidx.compose.runtime.Immutable

@Immutable
data class PostUi(
  val badge: String,
  val planText: String,
  val switchVisible: Boolean,
  val switchOn: Boolean,
  val switchSubtitle: String,
)
