package com.webapp.toolbox

// Maps a list index to the key of the item at that index.
internal class ItemKeyFactory<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
