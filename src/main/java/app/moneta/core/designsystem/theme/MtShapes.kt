package app.moneta.core.designsystem.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape

/** Corner shapes built from [Radius]. The sheet rounds only its top corners; full is a circle. */
object MtShapes {
    val xs = RoundedCornerShape(Radius.xs)
    val sm = RoundedCornerShape(Radius.sm)
    val md = RoundedCornerShape(Radius.md)
    val lg = RoundedCornerShape(Radius.lg)
    val xl = RoundedCornerShape(Radius.xl)
    /**
     * Only the top corners are rounded, at the xl radius (28dp); the bottom corners stay square.
     */
    val sheet = RoundedCornerShape(topStart = Radius.xl, topEnd = Radius.xl)
    val full = CircleShape
}
