package com.webapp.toolbox.data

// ---- Stores（插件商店）----

data class PluginItem(
    val id: Long,
    val name: String,
    val slug: String,
    val description: String,
    val iconUrl: String = "",
    val packageName: String,
    val version: String,
    val releaseVersion: Int,
    val downloadUrl: String,
    val fileSize: Long,
    val fileHash: String,
    val pointsCost: Int,
    val hasBackend: Boolean,
    val isTop: Boolean = false,
    val categoryName: String,
    val categoryId: Int
)
