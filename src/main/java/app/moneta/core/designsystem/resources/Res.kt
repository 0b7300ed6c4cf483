/*
 * Res is the module's resource root. readBytes and getUri prefix a relative path with the module's
 * composeResources directory before passing it to the resource library. The empty nested objects
 * serve as receivers for the per-kind extension properties.
 */
package app.moneta.core.designsystem.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

internal object Res {
  @OptIn(ExperimentalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/app.moneta.core.designsystem.resources/$path")

  @Throws(URISyntaxException::class)
  fun getUri(path: String): String = getResourceUri("composeResources/app.moneta.core.designsystem.resources/$path")

  internal object drawable

  internal object font

  internal object string

  internal object array

  internal object plurals
}
