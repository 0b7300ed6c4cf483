/*
 * Two-valued direction of money flow: inflow or outflow.
 */
package app.moneta.core.model.budget

enum class FlowDirection {
    INFLOW,
    OUTFLOW
}
