/*
 * Declares eight bundled fonts as lazy extension properties on Res.font and registers them in a
 * map supplied by the caller. Each property wraps one .ttf file in a FontResource. Its id is
 * "font:" plus the property name, and its path is built from the shared MD prefix. Nothing is
 * created until a property is first read. _collectCommonMainFont0Resources reads every property,
 * so calling it builds all eight objects at once. The file-level opt-in lets these declarations
 * use the internal resource API without marking each one.
 */
@file:OptIn(InternalResourceApi::class)

package ru.veltero.app.res

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res adds in readBytes and getUri. For example, exo2_bold resolves
 * to composeResources/ru.veltero.app.res/font/exo2_bold.ttf.
 */
private const val MD: String = "composeResources/ru.veltero.app.res/"

internal val Res.font.exo2_bold: FontResource by lazy {
  FontResource(
    id = "font:exo2_bold",
    items = setOf(
      ResourceItem(setOf(), "${MD}font/exo2_bold.ttf", -1, -1),
    )
  )
}

internal val Res.font.exo2_semibold: FontResource by lazy {
  FontResource(
    id = "font:exo2_semibold",
    items = setOf(
      ResourceItem(setOf(), "${MD}font/exo2_semibold.ttf", -1, -1),
    )
  )
}

internal val Res.font.jetbrainsmono_regular: FontResource by lazy {
  FontResource(
    id = "font:jetbrainsmono_regular",
    items = setOf(
      ResourceItem(setOf(), "${MD}font/jetbrainsmono_regular.ttf", -1, -1),
    )
  )
}

internal val Res.font.michroma_regular: FontResource by lazy {
  FontResource(
    id = "font:michroma_regular",
    items = setOf(
      ResourceItem(setOf(), "${MD}font/michroma_regular.ttf", -1, -1),
    )
  )
}

internal val Res.font.onest_bold: FontResource by lazy {
  FontResource(
    id = "font:onest_bold",
    items = setOf(
      ResourceItem(setOf(), "${MD}font/onest_bold.ttf", -1, -1),
    )
  )
}

internal val Res.font.onest_medium: FontResource by lazy {
  FontResource(
    id = "font:onest_medium",
    items = setOf(
      ResourceItem(setOf(), "${MD}font/onest_medium.ttf", -1, -1),
    )
  )
}

internal val Res.font.onest_regular: FontResource by lazy {
  FontResource(
    id = "font:onest_regular",
    items = setOf(
      ResourceItem(setOf(), "${MD}font/onest_regular.ttf", -1, -1),
    )
  )
}

internal val Res.font.onest_semibold: FontResource by lazy {
  FontResource(
    id = "font:onest_semibold",
    items = setOf(
      ResourceItem(setOf(), "${MD}font/onest_semibold.ttf", -1, -1),
    )
  )
}

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys drop the font: part of the id. Putting a key that is already present replaces the earlier
  // entry, so each name must stay unique.
  map.put("exo2_bold", Res.font.exo2_bold)
  map.put("exo2_semibold", Res.font.exo2_semibold)
  map.put("jetbrainsmono_regular", Res.font.jetbrainsmono_regular)
  map.put("michroma_regular", Res.font.michroma_regular)
  map.put("onest_bold", Res.font.onest_bold)
  map.put("onest_medium", Res.font.onest_medium)
  map.put("onest_regular", Res.font.onest_regular)
  map.put("onest_semibold", Res.font.onest_semibold)
}
