/*
 * Holds the namespaces that resource accessors extend, and reads or locates a packaged file by a
 * path relative to the app's resource folder.
 */
package ru.veltero.app.res

import java.net.URISyntaxException
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
object Res {
  object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font

  /**
   * Passing "font/onest_bold.ttf" reads composeResources/ru.veltero.app.res/font/onest_bold.ttf.
   */
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/ru.veltero.app.res/$path")

  @Throws(URISyntaxException::class)
  fun getUri(path: String): String = getResourceUri("composeResources/ru.veltero.app.res/$path")
}
