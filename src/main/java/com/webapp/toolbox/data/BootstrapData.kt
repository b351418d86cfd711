/*
 * Bundles one AppConfig with the list of AppCategory entries into a single value.
 */
package com.webapp.toolbox.data

data class BootstrapData(
    val config: AppConfig,
    val categories: List<AppCategory>
)
