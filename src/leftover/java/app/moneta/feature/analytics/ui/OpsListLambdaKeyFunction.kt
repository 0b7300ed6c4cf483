/*
 * Function over list items that yields null for any input.
 */
package app.moneta.feature.analytics.ui

private object OpsListLambdaKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
