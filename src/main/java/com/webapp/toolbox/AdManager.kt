/*
 * Wraps a third-party rewarded-video SDK in one process-wide object that starts the SDK with an
 * app id, keeps one reward object per activity, placement and user, shows it, and passes SDK
 * events to a single registered Callbacks instance. The public methods are synchronized and share
 * the ready, loading and showing flags with the SDK listener, which changes them as load and
 * playback events arrive. Callers must initialize before load, and show only succeeds after the
 * listener has reported a load success. A 30-second main-thread timeout ends a load that never
 * reports back.
 */
package com.webapp.toolbox

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.hzhj.openads.HJAdsSdk
import com.hzhj.openads.HJAdsSdkReward
import com.hzhj.openads.HJRewardVerify
import com.hzhj.openads.domain.HJAdError
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener
import com.hzhj.openads.req.HJRewardAdRequest
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

object AdManager {
    private const val LOAD_TIMEOUT_MS = 30_000L
    private const val TAG = "ToolboxAdManager"

    /**
     * Atomic so show() can claim it with compareAndSet; the listener clears it on close and on
     * play or load errors.
     */
    private val showing = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Held weakly and used only as the logging context for trace.
     */
    private var applicationRef: WeakReference<Application>? = null
    /**
     * Null means not started, failed or destroyed, and load rejects every request while it is null
     * or blank.
     */
    private var initializedAppId: String? = null
    private var lastError: String? = null
    private var reward: HJAdsSdkReward? = null
    private var placementId: String = ""
    private var userId: String = ""
    private var callbacks: Callbacks? = null
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Set only by a load success that arrives while a load is pending; cleared by show, a rebuilt
     * reward object, a load error and destroy.
     */
    private var ready = false
    /**
     * True from the loadAd call until the first of success, load error, timeout or a thrown
     * exception.
     */
    private var loading = false
    private var loadTimeoutRunnable: Runnable? = null

    /**
     * Implementers must handle loading, ready, reward, close and error; the play-start, play-end
     * and click hooks default to doing nothing.
     */
    interface Callbacks {
        fun onLoading()
        fun onReady()
        fun onRewardToken(transId: String)
        fun onClosed()
        fun onError(message: String)
        fun onPlayStart() {}
        fun onPlayEnd() {}
        fun onClicked() {}
    }

    /**
     * Returns true at once for the id already in use; a different id first drops the old reward
     * object and its placement and user, so the next load rebuilds it.
     */
    @Synchronized
    fun initialize(application: Application, appId: String): Boolean {
        // Stored before validation so even a rejected call logs with the application context.
        applicationRef = WeakReference(application)
        val trimmedAppId = appId.trim()
        trace("initialize: requested appId=${trimmedAppId.ifBlank { "<blank>" }}, current=${initializedAppId ?: "<none>"}")
        if (trimmedAppId.isBlank()) {
            lastError = "广告 APPID 为空"
            trace("initialize failed: empty appId", error = true)
            return false
        }
        // For example, initialize(app, " 123 ") after initialize(app, "123") returns here, since
        // both trim to "123".
        if (trimmedAppId == initializedAppId) {
            Log.i(TAG, "initialize: already initialized")
            return true
        }
        return try {
            if (initializedAppId != null) {
                try {
                    reward?.destroy()
                } catch (_: Throwable) {
                }
                reward = null
                placementId = ""
                userId = ""
                ready = false
            }
            // Options are set before startWithAppId; an exception from any of these calls is
            // caught below and leaves the SDK marked uninitialized.
            HJAdsSdk.sharedAds().apply {
                setAdult(true)
                setPersonalizedAdvertisingOn(true)
                setDebugEnable(false)
                startWithAppId(application, trimmedAppId)
            }
            initializedAppId = trimmedAppId
            lastError = null
            trace("initialize success: appId=$trimmedAppId")
            true
        } catch (throwable: Throwable) {
            // Cleared so load rejects later requests and reports lastError.
            initializedAppId = null
            lastError = throwable.message ?: "广告初始化失败"
            trace(
                "initialize exception: ${throwable.javaClass.name}: ${throwable.message}",
                error = true,
                throwable = throwable
            )
            false
        }
    }

    /**
     * Validates, records the callbacks, rebuilds the reward object when needed, then reports ready
     * at once, joins a pending load, or starts loadAd with a timeout; onLoading always comes
     * before the ready or loading path.
     */
    @Synchronized
    fun load(activity: Activity, placementId: String, userId: String, callbacks: Callbacks) {
        val trimmedPlacementId = placementId.trim()
        trace(
            "load: placement=${trimmedPlacementId.ifBlank { "<blank>" }}, " +
                "userId=$userId, initialized=${initializedAppId ?: "<none>"}, loading=$loading, showing=${showing.get()}"
        )
        // Rejections report through the callbacks passed in, not the stored ones, and leave all
        // earlier state unchanged.
        if (trimmedPlacementId.isBlank() || initializedAppId.isNullOrBlank()) {
            val message = when {
                trimmedPlacementId.isBlank() -> "广告位 ID 为空"
                // Prefers the error recorded by the failed initialize over the generic message.
                initializedAppId.isNullOrBlank() -> lastError ?: "广告 SDK 尚未初始化"
                else -> "广告暂不可用"
            }
            trace("load rejected: $message", error = true)
            callbacks.onError(message)
            return
        }
        // Replaced even when this call joins a pending load, so listener events reach the newest
        // caller.
        this.callbacks = callbacks
        val previousActivity = activityRef?.get()
        activityRef = WeakReference(activity)
        // The activity is compared by identity; a collected previous activity reads as null and
        // counts as changed. userId is compared untrimmed.
        if (
            reward == null ||
            previousActivity !== activity ||
            this.placementId != trimmedPlacementId ||
            this.userId != userId
        ) {
            trace(
                "load: creating reward object, activityChanged=${previousActivity !== activity}, " +
                    "placementChanged=${this.placementId != trimmedPlacementId}, " +
                    "userChanged=${this.userId != userId}"
            )
            try {
                reward?.destroy()
            } catch (_: Throwable) {
            }
            val request = HJRewardAdRequest(trimmedPlacementId, userId, HashMap())
            reward = HJAdsSdkReward(activity, request, listener)
            this.placementId = trimmedPlacementId
            this.userId = userId
            // A freshly created reward object has not been loaded yet, and a load still pending
            // belonged to the destroyed one.
            ready = false
            loading = false
        }
        callbacks.onLoading()
        // Needs both the local flag and the SDK's own isReady.
        if (ready && reward?.isReady == true) {
            trace("load: reward already ready")
            callbacks.onReady()
            return
        }
        // A second load() of the same reward object while one is pending only swaps the
        // callbacks, so the pending result reaches the newest caller.
        if (loading) {
            trace("load: request already in progress")
            return
        }
        loading = true
        trace("load: calling HJAdsSdkReward.loadAd()")
        // Drops a stale timeout so only one is ever queued.
        loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        // The error goes to the callbacks captured by this call, not to the field that a later
        // joining load may replace.
        val timeoutRunnable = Runnable {
            // If a callback already completed the load, do not double-dispatch an error.
            if (!loading) return@Runnable
            loading = false
            trace("load timeout after ${LOAD_TIMEOUT_MS}ms", error = true)
            callbacks.onError("广告加载超时，请重试")
        }
        loadTimeoutRunnable = timeoutRunnable
        mainHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS)
        try {
            reward?.loadAd()
        } catch (throwable: Throwable) {
            // A synchronous failure also cancels the timeout, so the caller gets exactly one
            // error.
            loading = false
            loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            loadTimeoutRunnable = null
            trace(
                "loadAd exception: ${throwable.javaClass.name}: ${throwable.message}",
                error = true,
                throwable = throwable
            )
            callbacks.onError(throwable.message ?: "广告加载失败")
        }
    }

    /**
     * Plays only when a reward object exists, the listener has reported it loaded, the SDK agrees
     * it is ready and nothing is showing; compareAndSet comes last, so showing is claimed only
     * once the other checks pass. Rejections report through the stored callbacks, if any.
     */
    @Synchronized
    fun show() {
        val current = reward
        val sdkReady = current?.isReady == true
        trace(
            "show: reward=${current != null}, ready=$ready, sdkReady=$sdkReady, showing=${showing.get()}"
        )
        if (current == null || !ready || !sdkReady || !showing.compareAndSet(false, true)) {
            trace("show rejected: reward missing/not ready/already showing", error = true)
            callbacks?.onError("广告正在准备，请稍后重试")
            return
        }
        try {
            // The cached load result is consumed by this show attempt, even if show() throws.
            ready = false
            trace("show: calling HJAdsSdkReward.show()")
            current.show(HashMap())
        } catch (throwable: Throwable) {
            // Frees showing for a later attempt; ready stays false, so load must run again first.
            showing.set(false)
            trace(
                "show exception: ${throwable.javaClass.name}: ${throwable.message}",
                error = true,
                throwable = throwable
            )
            callbacks?.onError(throwable.message ?: "广告播放失败")
        }
    }

    /**
     * Also clears initializedAppId, so initialize must run again before load; lastError,
     * placementId, userId and the application reference are kept.
     */
    @Synchronized
    fun destroy() {
        showing.set(false)
        loading = false
        ready = false
        loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        loadTimeoutRunnable = null
        try {
            reward?.destroy()
        } catch (_: Throwable) {
        }
        reward = null
        callbacks = null
        activityRef = null
        initializedAppId = null
    }

    /**
     * One listener instance is shared by every reward object created in load. Load events arriving
     * with no pending load, such as after a timeout or from a replaced object, are dropped; unlike
     * the public methods, these overrides are not synchronized.
     */
    private val listener = object : HJOnAdsSdkRewardListener {
        override fun onVideoAdLoadSuccess(placementId: String) {
            // Ignore a success that arrives when no load request is pending.
            if (!loading) {
                trace("callback onVideoAdLoadSuccess ignored: no active load request, placement=$placementId")
                return
            }
            ready = true
            loading = false
            loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            loadTimeoutRunnable = null
            trace("callback onVideoAdLoadSuccess: placement=$placementId")
            dispatch { callbacks?.onReady() }
        }

        override fun onVideoAdPlayStart() {
            trace("callback onVideoAdPlayStart")
            dispatch { callbacks?.onPlayStart() }
        }

        override fun onVideoAdPlayEnd() {
            trace("callback onVideoAdPlayEnd")
            dispatch { callbacks?.onPlayEnd() }
        }

        override fun onVideoAdClicked() {
            trace("callback onVideoAdClicked")
            dispatch { callbacks?.onClicked() }
        }

        // verify.isReward decides between passing the transaction id to onRewardToken and
        // reporting an error.
        override fun onVideoRewarded(transId: String, verify: HJRewardVerify) {
            trace(
                "callback onVideoRewarded: transId=$transId, reward=${verify.isReward}, " +
                    "code=${verify.errorCode}, msg=${verify.errorMsg}"
            )
            dispatch {
                if (verify.isReward) {
                    callbacks?.onRewardToken(transId)
                } else {
                    callbacks?.onError("广告奖励未确认")
                }
            }
        }

        // Clearing showing here lets the next show proceed after a new load.
        override fun onVideoAdClosed() {
            showing.set(false)
            trace("callback onVideoAdClosed")
            dispatch { callbacks?.onClosed() }
        }

        override fun onVideoAdLoadError(error: HJAdError, placementId: String) {
            // Ignore an error that arrives when no load request is pending.
            if (!loading) {
                trace(
                    "callback onVideoAdLoadError ignored: no active load request, " +
                        "placement=$placementId, code=${error.code}"
                )
                return
            }
            // Also releases showing, so a failed load never blocks a later show.
            showing.set(false)
            ready = false
            loading = false
            loadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            loadTimeoutRunnable = null
            trace(
                "callback onVideoAdLoadError: placement=$placementId, code=${error.code}, " +
                    "msg=${error.msg}, raw=$error",
                error = true
            )
            // Uses the error code when the SDK message is blank.
            dispatch { callbacks?.onError("广告加载失败：${error.msg.ifBlank { error.code }}") }
        }

        override fun onVideoAdPlayError(error: HJAdError, placementId: String) {
            showing.set(false)
            trace(
                "callback onVideoAdPlayError: placement=$placementId, code=${error.code}, " +
                    "msg=${error.msg}, raw=$error",
                error = true
            )
            dispatch { callbacks?.onError("广告播放失败：${error.msg.ifBlank { error.code }}") }
        }
    }

    /**
     * Runs the block at once on the main thread, otherwise posts it to the main handler; a posted
     * block reads the callbacks field when it runs, not when it was posted.
     */
    private fun dispatch(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * Message from the last failed initialize, or null after a success; errors raised in load are
     * not stored here.
     */
    fun initializationError(): String? = lastError

    /**
     * The context is null before the first initialize or once the application has been collected.
     */
    private fun trace(message: String, error: Boolean = false, throwable: Throwable? = null) {
        AdDiagnostics.log(
            context = applicationRef?.get(),
            level = if (error) Log.ERROR else Log.INFO,
            message = message,
            throwable = throwable
        )
    }
}
