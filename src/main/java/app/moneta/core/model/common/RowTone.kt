package app.moneta.core.model.common

/** Visual weight of a clickable row's value/subtitle. */
public enum class RowTone { Normal, Primary, Error }
