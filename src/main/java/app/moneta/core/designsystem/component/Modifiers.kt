/*
 * Adds a modifier that draws a dashed outline of any shape behind the content.
 */
package app.moneta.core.designsystem.component

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

public fun Modifier.dashedBorder(
  width: Dp,
  color: Color,
  shape: Shape,
  dash: Dp = 4.dp,
  gap: Dp = 3.dp,
): Modifier = this.drawBehind {
  val strokePx = width.toPx()
  // A stroke is centred on its path, so a 2px stroke on a 100x40 box draws a 98x38 outline shifted
  // by 1px, which keeps the whole stroke in bounds.
  val adjSize = Size(size.width - strokePx, size.height - strokePx)
  val outline = shape.createOutline(adjSize, layoutDirection, this)
  val half = strokePx / 2f
  drawContext.transform.translate(half, half)
  try {
    drawOutline(
      outline = outline,
      color = color,
      style = Stroke(
        width = strokePx,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash.toPx(), gap.toPx())),
      ),
    )
  } finally {
    // Undoing the shift in finally restores the canvas even if drawing throws.
    drawContext.transform.translate(-half, -half)
  }
}
