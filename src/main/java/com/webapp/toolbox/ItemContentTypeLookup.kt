/*
 * Turns a content type function that takes a task into one that takes a list index. An index
 * outside items throws.
 */
package com.webapp.toolbox

internal class ItemContentTypeLookup(
    private val contentType: Function1<DownloadTask, Any?>,
    private val items: List<DownloadTask>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
