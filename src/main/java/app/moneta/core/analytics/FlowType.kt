package app.moneta.core.analytics

/** Which kind of analytics flow is being grouped. */
enum class FlowType { EXPENSE, REFUND, INCOME }
