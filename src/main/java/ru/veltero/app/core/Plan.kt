/*
 * One plan entry with code, title, days and price, as built by MainInfo.parse.
 */
package ru.veltero.app.core

data class Plan(val code: String, val title: String, val days: Int, val priceRub: Int)
