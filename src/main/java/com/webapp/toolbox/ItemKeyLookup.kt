/*
 * Turns a key function that takes a task into one that takes a list index over the given tasks.
 */
package com.webapp.toolbox

internal class ItemKeyLookup(
    private val key: Function1<DownloadTask, Any>,
    private val items: List<DownloadTask>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
