// Stands in for the ad SDK (com.hzhj.openads): the SDK singleton that is started with the app id.
package com.hzhj.openads

import android.app.Application

class HJAdsSdk private constructor() {
    var appId: String? = null
        private set

    fun setAdult(adult: Boolean) {}

    fun setPersonalizedAdvertisingOn(on: Boolean) {}

    fun setDebugEnable(enable: Boolean) {}

    fun startWithAppId(application: Application, appId: String) {
        this.appId = appId
    }

    companion object {
        private val instance = HJAdsSdk()

        @JvmStatic
        fun sharedAds(): HJAdsSdk = instance
    }
}
