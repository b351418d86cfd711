// Stands in for the ad SDK (com.hzhj.openads): an ad error as the SDK reports it.
package com.hzhj.openads.domain

data class HJAdError(val code: String, val msg: String)
