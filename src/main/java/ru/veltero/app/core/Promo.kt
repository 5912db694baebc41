/*
 * Promo data that MainInfo.parse keeps only when left and total are both positive.
 */
package ru.veltero.app.core

data class Promo(val days: Int, val left: Int, val total: Int)
