/*
 * Content-type function that ignores its item and always returns null.
 */
package app.moneta.feature.operations.recurring

internal object NullItemContentType : (Any) -> Any? {
  override fun invoke(item: Any): Any? = null
}
