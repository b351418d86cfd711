package com.webapp.toolbox.data

// ---- 系统消息 ----

data class MessageItem(
    val id: Long,
    val title: String,
    val content: String,
    val forcePopup: Boolean,
    val isRead: Boolean,
    val createdAt: String,
    val messageType: String = "system",
    val businessKey: String = "",
    val payloadJson: String = "",
)
