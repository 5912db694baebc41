/*
 * Builds a lazy-list item key by passing an index and its item to key.
 */
package ru.veltero.app.ui.screens

class IndexedItemKey(private val key:(Int,Any?)->Any,private val items:List<Any?>):(Int)->Any{
    override fun invoke(index: Int): Any {
        return key(index,items[index])
    }
}
