/*
 * Wraps an optional value of type T and an optional message, both null by default.
 */
package com.webapp.toolbox.data

data class ApiResult<T>(
    val value: T? = null,
    val message: String? = null
)
