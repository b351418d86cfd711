// Stands in for the ad SDK (com.hzhj.openads): the rewarded-video listener.
package com.hzhj.openads.listener

import com.hzhj.openads.HJRewardVerify
import com.hzhj.openads.domain.HJAdError

interface HJOnAdsSdkRewardListener {
    fun onVideoAdLoadSuccess(placementId: String)
    fun onVideoAdPlayStart()
    fun onVideoAdPlayEnd()
    fun onVideoAdClicked()
    fun onVideoRewarded(transId: String, verify: HJRewardVerify)
    fun onVideoAdClosed()
    fun onVideoAdLoadError(error: HJAdError, placementId: String)
    fun onVideoAdPlayError(error: HJAdError, placementId: String)
}
