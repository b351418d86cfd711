package com.webapp.toolbox

// Every row shares the same (null) content type.
internal object NullContentType : Function1<DownloadTask, Any?> {
    /**
     * One shared type lets any row's composition be reused for another.
     */
    override operator fun invoke(task: DownloadTask): Any? = null
}
