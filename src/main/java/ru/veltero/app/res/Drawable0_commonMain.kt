/*
 * Declares one lazily built DrawableResource per PNG image as an extension property on
 * Res.drawable, plus a function that puts all of them into a caller-supplied map keyed by name.
 * Each property follows one shape: an id of the form "drawable:<name>" and a set holding exactly
 * one ResourceItem, with no qualifiers and a path of MD + "drawable/<name>.png". Nothing is built
 * until a property is first read; after that the same instance is returned. The collecting
 * function reads every property, so calling it forces all of them to initialize at once. Adding an
 * image means adding a property and a matching put line, with the name spelled the same in the
 * property, id, path and map key.
 */
package ru.veltero.app.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix shared by every image path; it ends in a slash so plain concatenation works, e.g.
 * "${MD}drawable/flag_ae.png" becomes "composeResources/ru.veltero.app.res/drawable/flag_ae.png".
 */
private const val MD: String = "composeResources/ru.veltero.app.res/"

/**
 * The lazy delegate runs the block on first access only and caches the result; Kotlin's default
 * lazy mode is synchronized, so concurrent first reads still produce one instance. The opt-in is
 * needed because DrawableResource and ResourceItem are marked with ExperimentalResourceApi.
 */
@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_ae: DrawableResource by lazy {
      DrawableResource("drawable:flag_ae", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_ae.png", -1, -1),
      ))
    }

/**
 * Properties run in alphabetical order of name; the order has no effect on behaviour, because each
 * one is built independently when read.
 */
@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_am: DrawableResource by lazy {
      DrawableResource("drawable:flag_am", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_am.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_ar: DrawableResource by lazy {
      DrawableResource("drawable:flag_ar", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_ar.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_at: DrawableResource by lazy {
      DrawableResource("drawable:flag_at", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_at.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_au: DrawableResource by lazy {
      DrawableResource("drawable:flag_au", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_au.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_be: DrawableResource by lazy {
      DrawableResource("drawable:flag_be", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_be.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_bg: DrawableResource by lazy {
      DrawableResource("drawable:flag_bg", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_bg.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_br: DrawableResource by lazy {
      DrawableResource("drawable:flag_br", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_br.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_by: DrawableResource by lazy {
      DrawableResource("drawable:flag_by", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_by.png", -1, -1),
      ))
    }

/**
 * As with every entry, the id "drawable:flag_ca", the path segment "flag_ca.png" and the map key
 * "flag_ca" all derive from one name; renaming only one of them leaves the property pointing at a
 * file or id that no longer matches.
 */
@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_ca: DrawableResource by lazy {
      DrawableResource("drawable:flag_ca", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_ca.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_ch: DrawableResource by lazy {
      DrawableResource("drawable:flag_ch", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_ch.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_cz: DrawableResource by lazy {
      DrawableResource("drawable:flag_cz", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_cz.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_de: DrawableResource by lazy {
      DrawableResource("drawable:flag_de", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_de.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_dk: DrawableResource by lazy {
      DrawableResource("drawable:flag_dk", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_dk.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_ee: DrawableResource by lazy {
      DrawableResource("drawable:flag_ee", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_ee.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_eg: DrawableResource by lazy {
      DrawableResource("drawable:flag_eg", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_eg.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_es: DrawableResource by lazy {
      DrawableResource("drawable:flag_es", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_es.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_fi: DrawableResource by lazy {
      DrawableResource("drawable:flag_fi", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_fi.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_fr: DrawableResource by lazy {
      DrawableResource("drawable:flag_fr", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_fr.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_gb: DrawableResource by lazy {
      DrawableResource("drawable:flag_gb", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_gb.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_ge: DrawableResource by lazy {
      DrawableResource("drawable:flag_ge", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_ge.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_gr: DrawableResource by lazy {
      DrawableResource("drawable:flag_gr", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_gr.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_hk: DrawableResource by lazy {
      DrawableResource("drawable:flag_hk", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_hk.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_hu: DrawableResource by lazy {
      DrawableResource("drawable:flag_hu", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_hu.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_id: DrawableResource by lazy {
      DrawableResource("drawable:flag_id", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_id.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_ie: DrawableResource by lazy {
      DrawableResource("drawable:flag_ie", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_ie.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_il: DrawableResource by lazy {
      DrawableResource("drawable:flag_il", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_il.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_in: DrawableResource by lazy {
      DrawableResource("drawable:flag_in", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_in.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_is: DrawableResource by lazy {
      DrawableResource("drawable:flag_is", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_is.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_it: DrawableResource by lazy {
      DrawableResource("drawable:flag_it", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_it.png", -1, -1),
      ))
    }

/**
 * Only a .png path is listed, so this resource has no alternative format or qualified variant to
 * pick between.
 */
@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_jp: DrawableResource by lazy {
      DrawableResource("drawable:flag_jp", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_jp.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_ke: DrawableResource by lazy {
      DrawableResource("drawable:flag_ke", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_ke.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_kr: DrawableResource by lazy {
      DrawableResource("drawable:flag_kr", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_kr.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_kz: DrawableResource by lazy {
      DrawableResource("drawable:flag_kz", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_kz.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_lt: DrawableResource by lazy {
      DrawableResource("drawable:flag_lt", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_lt.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_lu: DrawableResource by lazy {
      DrawableResource("drawable:flag_lu", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_lu.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_lv: DrawableResource by lazy {
      DrawableResource("drawable:flag_lv", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_lv.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_md: DrawableResource by lazy {
      DrawableResource("drawable:flag_md", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_md.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_mx: DrawableResource by lazy {
      DrawableResource("drawable:flag_mx", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_mx.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_my: DrawableResource by lazy {
      DrawableResource("drawable:flag_my", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_my.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_nl: DrawableResource by lazy {
      DrawableResource("drawable:flag_nl", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_nl.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_no: DrawableResource by lazy {
      DrawableResource("drawable:flag_no", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_no.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_ph: DrawableResource by lazy {
      DrawableResource("drawable:flag_ph", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_ph.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_pl: DrawableResource by lazy {
      DrawableResource("drawable:flag_pl", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_pl.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_pt: DrawableResource by lazy {
      DrawableResource("drawable:flag_pt", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_pt.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_ro: DrawableResource by lazy {
      DrawableResource("drawable:flag_ro", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_ro.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_rs: DrawableResource by lazy {
      DrawableResource("drawable:flag_rs", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_rs.png", -1, -1),
      ))
    }

/**
 * The id string is what distinguishes resources, so two properties sharing an id would describe
 * the same resource even with different paths; every id in this list is distinct.
 */
@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_se: DrawableResource by lazy {
      DrawableResource("drawable:flag_se", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_se.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_sg: DrawableResource by lazy {
      DrawableResource("drawable:flag_sg", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_sg.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_th: DrawableResource by lazy {
      DrawableResource("drawable:flag_th", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_th.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_tr: DrawableResource by lazy {
      DrawableResource("drawable:flag_tr", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_tr.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_tw: DrawableResource by lazy {
      DrawableResource("drawable:flag_tw", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_tw.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_ua: DrawableResource by lazy {
      DrawableResource("drawable:flag_ua", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_ua.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_us: DrawableResource by lazy {
      DrawableResource("drawable:flag_us", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_us.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_vn: DrawableResource by lazy {
      DrawableResource("drawable:flag_vn", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_vn.png", -1, -1),
      ))
    }

@OptIn(ExperimentalResourceApi::class) val Res.drawable.flag_za: DrawableResource by lazy {
      DrawableResource("drawable:flag_za", setOf(
        ResourceItem(emptySet(), "${MD}drawable/flag_za.png", -1, -1),
      ))
    }

/**
 * Non-flag images use the same shape; the name has no "flag_" prefix, so the id is
 * "drawable:logo", the path ends in "drawable/logo.png" and the map key is "logo".
 */
@OptIn(ExperimentalResourceApi::class) val Res.drawable.logo: DrawableResource by lazy {
      DrawableResource("drawable:logo", setOf(
        ResourceItem(emptySet(), "${MD}drawable/logo.png", -1, -1),
      ))
    }

/**
 * The underscore in world_dots is kept verbatim in the id, the file name and the map key; no case
 * or separator conversion happens anywhere between them.
 */
@OptIn(ExperimentalResourceApi::class) val Res.drawable.world_dots: DrawableResource by lazy {
      DrawableResource("drawable:world_dots", setOf(
        ResourceItem(emptySet(), "${MD}drawable/world_dots.png", -1, -1),
      ))
    }

/**
 * Fills the given map so images can be looked up by a runtime string rather than a property
 * reference. Callers must opt in to InternalResourceApi. Each put replaces any value already
 * stored under the same key, so calling it twice on one map leaves 58 entries, not 116, and any
 * earlier entries with these keys are overwritten. The map is only written, never read or cleared,
 * so entries with other keys survive the call.
 */
@InternalResourceApi
fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys are the bare names without the "drawable:" prefix used in the ids, e.g. "flag_ae" maps to
  // the resource whose id is "drawable:flag_ae". Reading Res.drawable.flag_ae here triggers its
  // lazy block if nothing has read it yet.
  map.put("flag_ae", Res.drawable.flag_ae)
  map.put("flag_am", Res.drawable.flag_am)
  map.put("flag_ar", Res.drawable.flag_ar)
  map.put("flag_at", Res.drawable.flag_at)
  map.put("flag_au", Res.drawable.flag_au)
  map.put("flag_be", Res.drawable.flag_be)
  map.put("flag_bg", Res.drawable.flag_bg)
  map.put("flag_br", Res.drawable.flag_br)
  map.put("flag_by", Res.drawable.flag_by)
  map.put("flag_ca", Res.drawable.flag_ca)
  map.put("flag_ch", Res.drawable.flag_ch)
  map.put("flag_cz", Res.drawable.flag_cz)
  map.put("flag_de", Res.drawable.flag_de)
  map.put("flag_dk", Res.drawable.flag_dk)
  map.put("flag_ee", Res.drawable.flag_ee)
  map.put("flag_eg", Res.drawable.flag_eg)
  map.put("flag_es", Res.drawable.flag_es)
  map.put("flag_fi", Res.drawable.flag_fi)
  map.put("flag_fr", Res.drawable.flag_fr)
  map.put("flag_gb", Res.drawable.flag_gb)
  map.put("flag_ge", Res.drawable.flag_ge)
  map.put("flag_gr", Res.drawable.flag_gr)
  map.put("flag_hk", Res.drawable.flag_hk)
  map.put("flag_hu", Res.drawable.flag_hu)
  map.put("flag_id", Res.drawable.flag_id)
  map.put("flag_ie", Res.drawable.flag_ie)
  map.put("flag_il", Res.drawable.flag_il)
  map.put("flag_in", Res.drawable.flag_in)
  // Each key must equal the property name it reads; a put whose key and property differ would make
  // a lookup by that string return the wrong image.
  map.put("flag_is", Res.drawable.flag_is)
  map.put("flag_it", Res.drawable.flag_it)
  map.put("flag_jp", Res.drawable.flag_jp)
  map.put("flag_ke", Res.drawable.flag_ke)
  map.put("flag_kr", Res.drawable.flag_kr)
  map.put("flag_kz", Res.drawable.flag_kz)
  map.put("flag_lt", Res.drawable.flag_lt)
  map.put("flag_lu", Res.drawable.flag_lu)
  map.put("flag_lv", Res.drawable.flag_lv)
  map.put("flag_md", Res.drawable.flag_md)
  map.put("flag_mx", Res.drawable.flag_mx)
  map.put("flag_my", Res.drawable.flag_my)
  map.put("flag_nl", Res.drawable.flag_nl)
  map.put("flag_no", Res.drawable.flag_no)
  map.put("flag_ph", Res.drawable.flag_ph)
  map.put("flag_pl", Res.drawable.flag_pl)
  map.put("flag_pt", Res.drawable.flag_pt)
  map.put("flag_ro", Res.drawable.flag_ro)
  map.put("flag_rs", Res.drawable.flag_rs)
  map.put("flag_se", Res.drawable.flag_se)
  map.put("flag_sg", Res.drawable.flag_sg)
  map.put("flag_th", Res.drawable.flag_th)
  map.put("flag_tr", Res.drawable.flag_tr)
  map.put("flag_tw", Res.drawable.flag_tw)
  map.put("flag_ua", Res.drawable.flag_ua)
  map.put("flag_us", Res.drawable.flag_us)
  map.put("flag_vn", Res.drawable.flag_vn)
  // This is the last flag entry; the flag puts run from flag_ae through flag_za, 56 in all, in the
  // same order as the property declarations above.
  map.put("flag_za", Res.drawable.flag_za)
  // The two non-flag images are added after the flags; together with the 56 flags the map receives
  // 58 keys. An image that has a property but no put line would still be reachable through
  // Res.drawable, but not through this map.
  map.put("logo", Res.drawable.logo)
  // Final entry; no value is returned, and the caller observes the result only through the map it
  // passed in.
  map.put("world_dots", Res.drawable.world_dots)
}
