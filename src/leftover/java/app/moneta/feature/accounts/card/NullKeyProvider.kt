/*
 * Singleton function that returns null for any argument, including null.
 */
package app.moneta.feature.accounts.card

object NullKeyProvider : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
