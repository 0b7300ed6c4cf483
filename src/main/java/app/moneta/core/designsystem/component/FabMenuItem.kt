/*
 * Holds one menu entry's label, icon string, danger flag and click callback.
 */
package app.moneta.core.designsystem.component

public class FabMenuItem(
  public val text: String,
  public val icon: String,
  public val danger: Boolean = false,
  public val onClick: () -> Unit,
)
