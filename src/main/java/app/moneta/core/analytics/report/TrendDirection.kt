package app.moneta.core.analytics.report

/** Направление тренда. */
public enum class TrendDirection { RISING, FALLING, NONE }
