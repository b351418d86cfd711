package com.webapp.toolbox

// Maps a list index to the content type of the item at that index.
internal class ItemContentTypeFactory<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
