package app.moneta.core.model.operation

/** Направление ссуды/долга: выдан или получен. */
public enum class DebtDirection { GIVEN, RECEIVED }
