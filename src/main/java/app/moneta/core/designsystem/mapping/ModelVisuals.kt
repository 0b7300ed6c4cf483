package app.moneta.core.designsystem.mapping

import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.designsystem.theme.TagColor
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.min
import kotlin.uuid.Uuid

/**
 * Цвет категории: индекс палитры берётся как есть, произвольное ARGB
 * сводится к ближайшему токену палитры по тону HSV, а без цвета слот
 * выбирается по хеш-коду идентификатора.
 */
fun categoryColorOf(color: Int?, id: CategoryId): CategoryColor {
    // Take the remainder before `abs` because `hashCode` may be negative. For example, hash −17
    // with size 8 gives −1, so slot 1.
    if (color == null) return CategoryColor.entries[abs(id.hashCode() % CategoryColor.entries.size)]
    // Values from 0 to size−1 are read as palette indices. So a fully transparent ARGB such as 0
    // becomes index 0, not a colour.
    if (color in CategoryColor.entries.indices) return CategoryColor.entries[color]
    return nearestSlot(color)
}

/** Ближайший токен палитры для произвольного ARGB, по расстоянию тона на круге. */
private fun nearestSlot(argb: Int): CategoryColor {
    // Alpha is ignored; only RGB affects the slot.
    val r = ((argb shr 16) and 0xFF) / 255f
    val g = ((argb shr 8) and 0xFF) / 255f
    val b = (argb and 0xFF) / 255f
    val max = maxOf(r, g, b)
    val chroma = max - minOf(r, g, b)
    // A zero `max` (black) is checked to avoid dividing by zero. Any zero chroma also gives
    // saturation 0 and returns here, so the hue maths below always has chroma > 0.
    if ((if (max == 0f) 0f else chroma / max) < GREY_SATURATION) return CategoryColor.Graphite
    var hue = when (max) {
        // `%` keeps the sign, so reds leaning to blue come out negative. For r=1, g=0, b=0.5 this
        // gives −30°, which becomes 330° below.
        r -> ((g - b) / chroma) % 6f * 60f
        g -> ((b - r) / chroma + 2f) * 60f
        else -> ((r - g) / chroma + 4f) * 60f
    }
    if (hue < 0f) hue += 360f
    // Distance wraps around the circle, so hue 5° is 20° from Pink (345°). Graphite has no hue and
    // is only reached through the grey check.
    return slotHues.minBy { (_, tone) -> min((hue - tone).absoluteValue, 360f - (hue - tone).absoluteValue) }.first
}

/** Тон HSV каждого слота палитры. */
private val slotHues = listOf(
    CategoryColor.Green to 130f, CategoryColor.Blue to 211f, CategoryColor.Ochre to 40f,
    CategoryColor.Pink to 345f, CategoryColor.Lilac to 262f, CategoryColor.Teal to 180f,
    CategoryColor.Terracotta to 25f,
)

/** Порог насыщенности, ниже которого цвет считается чистым серым (→ графит). */
private const val GREY_SATURATION = 0.12f

/** Стабильный вариант [TagColor] по хеш-коду идентификатора тега. */
fun tagColorOf(id: Uuid): TagColor =
    TagColor.entries[abs(id.hashCode() % TagColor.entries.size)]

/**
 * Имя иконки, если это латинский слаг; любое другое значение или его
 * отсутствие → нейтральный фолбэк.
 */
fun iconOrFallback(icon: String?): String =
    if (icon != null && iconNamePattern.matches(icon)) icon else FALLBACK_ICON

/** Имя иконки нейтрального фолбэка. */
private const val FALLBACK_ICON = "category"

/** Допустимый формат имени иконки — латинский слаг. */
private val iconNamePattern = Regex("[a-z0-9_]+")

/**
 * Полный путь категории: «Дом / Ипотека» для подкатегории с найденным
 * родителем, иначе просто имя.
 */
fun categoryPath(category: Category, byId: Map<CategoryId, Category>): String {
    // A `parentId` missing from the map is treated as top level.
    val parent = category.parentId?.let { byId[it] } ?: return category.name
    return "${parent.name} / ${category.name}"
}

/**
 * Визуал категории с учётом родительства: подкатегория берёт цвет родителя,
 * а иконку — свою, если это слаг, отличный от фолбэка, иначе иконку родителя.
 */
fun categoryVisualOf(category: Category, byId: Map<CategoryId, Category>): CategoryVisual {
    val parent = category.parentId?.let { byId[it] }
        ?: return CategoryVisual(iconOrFallback(category.icon), categoryColorOf(category.color, category.id))
    // An own icon equal to the fallback counts as absent, so the parent's icon is used.
    val own = category.icon?.takeIf { it != FALLBACK_ICON && iconNamePattern.matches(it) }
    val parentIcon = iconOrFallback(parent.icon)
    // The subcategory's own colour is always ignored in favour of the parent's.
    return CategoryVisual(own ?: parentIcon, categoryColorOf(parent.color, parent.id))
}
