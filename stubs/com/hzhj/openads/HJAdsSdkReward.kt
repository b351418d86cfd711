// Stands in for the ad SDK (com.hzhj.openads): a rewarded video that "plays" at once and, as an ad
// network does, sends its server-to-server reward callback to the app's backend (api_base_url).
package com.hzhj.openads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.hzhj.openads.domain.HJAdError
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener
import com.hzhj.openads.req.HJRewardAdRequest
import com.quararex.box.api.UserManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

class HJAdsSdkReward(
    activity: Activity,
    private val request: HJRewardAdRequest,
    private var listener: HJOnAdsSdkRewardListener?
) {
    private val handler = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    fun loadAd() {
        val placementId = request.placementId
        when {
            HJAdsSdk.sharedAds().appId.isNullOrBlank() ->
                post { onVideoAdLoadError(HJAdError("1001", "SDK 未初始化"), placementId) }
            placementId.isBlank() ->
                post { onVideoAdLoadError(HJAdError("1002", "广告位 ID 为空"), placementId) }
            else -> {
                isReady = true
                post { onVideoAdLoadSuccess(placementId) }
            }
        }
    }

    fun show(options: HashMap<String, String>) {
        if (!isReady) {
            post { onVideoAdPlayError(HJAdError("2001", "广告未就绪"), request.placementId) }
            return
        }
        isReady = false
        val transId = UUID.randomUUID().toString().replace("-", "")
        post { onVideoAdPlayStart() }
        post { onVideoAdPlayEnd() }
        Thread {
            runCatching { sendRewardCallback(transId) }
            post { onVideoRewarded(transId, HJRewardVerify(true, 0, "")) }
            post { onVideoAdClosed() }
        }.start()
    }

    fun destroy() {
        listener = null
        isReady = false
    }

    private fun sendRewardCallback(transId: String) {
        fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
        val url = "${UserManager.getApiBaseUrl()}?action=ad_reward_callback&trans_id=${enc(transId)}" +
            "&user_id=${enc(request.userId)}&placement_id=${enc(request.placementId)}" +
            "&app_id=${enc(HJAdsSdk.sharedAds().appId.orEmpty())}"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    private fun post(block: HJOnAdsSdkRewardListener.() -> Unit) {
        handler.post { listener?.block() }
    }
}
