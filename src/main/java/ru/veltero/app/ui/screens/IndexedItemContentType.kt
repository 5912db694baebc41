package ru.veltero.app.ui.screens

class IndexedItemContentType(private val items:List<Any?>):(Int)->Any?{
    override fun invoke(index: Int): Any? {
        // items have no content type; the lookup only checks the index
        items[index]
        // Every index yields null, so all items share one content type.
        return null
    }
}
