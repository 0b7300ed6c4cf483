package app.moneta.core.model.operation

// Type d'une operation.
enum class OperationKind {
    /**
     * Declaration order fixes ordinal and compareTo; reordering entries changes both.
     */
    EXPENSE,
    INCOME,
    TRANSFER,
    DEBT,
}
