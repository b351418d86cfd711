/*
 * Gathers the app's settings into one read-only value: title, register points, ads, check-in, card
 * recharge, invites and the lzy resolver.
 */
package com.webapp.toolbox.data

/**
 * The first eight fields are required; the rest have defaults, so card recharge and invites stay
 * off unless set, and the rebate defaults to 10.
 */
data class AppConfig(
    val title: String,
    val registerPoints: Int,
    val adEnabled: Boolean,
    val adRewardPoints: Int,
    val adAppId: String,
    val adRewardId: String,
    val checkinEnabled: Boolean,
    val checkinPoints: Int,
    val cardRechargeEnabled: Boolean = false,
    val cardRechargeUrl: String = "",
    val cardRechargeNotice: String = "",
    val inviteEnabled: Boolean = false,
    val inviteRegisterReward: Int = 0,
    val inviteRebatePercent: Int = 10,
    val lzyResolverUrl: String = "/api.php?action=resolve_plugin_download",
    val lzyTimeoutSeconds: Int = 30,
    val lzyFallbackDirect: Boolean = true
)
