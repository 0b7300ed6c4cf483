@file:JvmName("DimensKt")

package app.moneta.core.designsystem.theme

import androidx.compose.material3.Shapes

/** Magnitude corners mapped onto the Material 3 shape slots. */
val M3Shapes = Shapes(
    extraSmall = MtShapes.xs,
    small = MtShapes.sm,
    medium = MtShapes.md,
    large = MtShapes.lg,
    extraLarge = MtShapes.xl,
)
