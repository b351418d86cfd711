// Stands in for the ad SDK (com.hzhj.openads): the reward verification passed to onVideoRewarded.
package com.hzhj.openads

data class HJRewardVerify(val isReward: Boolean, val errorCode: Int, val errorMsg: String)
