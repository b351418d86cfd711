// Stands in for the ad SDK (com.hzhj.openads): a rewarded-video ad request.
package com.hzhj.openads.req

class HJRewardAdRequest(val placementId: String, val userId: String, val options: Map<String, Any>)
