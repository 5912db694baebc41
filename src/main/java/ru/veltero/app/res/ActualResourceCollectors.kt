/*
 * Builds lookup maps from resource name to resource object, one map per resource kind. Each map is
 * built once, on first read, and then reused. The drawable and font maps are filled by their
 * collector functions. The string, string-array and plural maps stay empty.
 */
package ru.veltero.app.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@InternalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
        val map = mutableMapOf<String, DrawableResource>()
        _collectCommonMainDrawable0Resources(map)
        map
    }

@InternalResourceApi
internal val Res.allStringResources: Map<String, StringResource> by lazy {
        val map = mutableMapOf<String, StringResource>()
        
        map
    }

@InternalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
        val map = mutableMapOf<String, StringArrayResource>()
        
        map
    }

@InternalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
        val map = mutableMapOf<String, PluralStringResource>()
        
        map
    }

@InternalResourceApi
internal val Res.allFontResources: Map<String, FontResource> by lazy {
        val map = mutableMapOf<String, FontResource>()
        // The collector writes into the map it is given, so the map must exist before the call.
        // Keys are bare names such as exo2_bold, not the font: ids.
        _collectCommonMainFont0Resources(map)
        map
    }
