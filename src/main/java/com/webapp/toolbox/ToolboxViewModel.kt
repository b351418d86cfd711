/*
 * Holds the UI state of the toolbox app as read-only StateFlows: navigation, theme, the
 * per-category plugin catalog, messages, check-in, point logs, invites, the rewarded-ad flow and
 * app updates. Construction restores the saved session and the cached category list from
 * SharedPreferences, and then starts a backend refresh. Every backend call runs in viewModelScope
 * through `api`, which returns a result holding a value or a message. The paged lists all follow
 * one pattern: a last-received page number, a has-more flag and an in-flight flag, where a reset
 * reloads page 1 and later pages are appended without duplicate ids. Category loads are serialized
 * by `categoryMutex` and also feed a combined plugin index, which is exposed as `plugins`. Several
 * loaders check `isCurrent` so that answers arriving after logout or a change of account are
 * dropped.
 */
package com.webapp.toolbox

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quararex.box.api.UserManager
import com.webapp.toolbox.data.ApiClient
import com.webapp.toolbox.data.AppCategory
import com.webapp.toolbox.data.AppConfig
import com.webapp.toolbox.data.AppUpdateInfo
import com.webapp.toolbox.data.CardRechargeResult
import com.webapp.toolbox.data.CategoryPluginState
import com.webapp.toolbox.data.CheckinStatus
import com.webapp.toolbox.data.InviteInfo
import com.webapp.toolbox.data.InviteLogItem
import com.webapp.toolbox.data.InviteeItem
import com.webapp.toolbox.data.MessageItem
import com.webapp.toolbox.data.PluginItem
import com.webapp.toolbox.data.PointLogItem
import com.webapp.toolbox.data.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ToolboxViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Stores the session fields, the theme flags, the cached categories and the ad app id. It must
     * stay declared above the properties whose initializers read it at construction.
     */
    private val prefs = application.getSharedPreferences("toolbox_session", Context.MODE_PRIVATE)
    private val api = ApiClient(UserManager.getApiBaseUrl())
    private val _screen = MutableStateFlow(AppScreen.HOME)
    val screen: StateFlow<AppScreen> = _screen.asStateFlow()
    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()
    private val _darkMode = MutableStateFlow(prefs.getBoolean("dark_mode", true))
    val darkMode: StateFlow<Boolean> = _darkMode.asStateFlow()
    private val _followSystem = MutableStateFlow(prefs.getBoolean("follow_system", false))
    val followSystem: StateFlow<Boolean> = _followSystem.asStateFlow()
    private val _plugins = MutableStateFlow<List<PluginItem>>(emptyList())
    val plugins: StateFlow<List<PluginItem>> = _plugins.asStateFlow()
    /**
     * Holds every plugin from all loaded categories, keyed by plugin id. `_plugins` is the sorted
     * list form of these values and is rebuilt after each successful category load.
     */
    internal val pluginIndex = LinkedHashMap<Long, PluginItem>()
    /**
     * Acts as a reference count: for each plugin id, it holds the category ids whose current list
     * contains that plugin. A plugin leaves `pluginIndex` only when this set becomes empty.
     */
    private val pluginCategoriesById = mutableMapOf<Long, MutableSet<Int>>()
    /**
     * Maps each category to the ids of its full current item list, so that a page-1 reload knows
     * which plugins that category held before.
     */
    private val pluginIdsByCategory = mutableMapOf<Int, Set<Long>>()
    /**
     * Holds the loading, loaded, error, has-more and item state for each category, keyed by
     * category id. The whole map is replaced on each update, so collectors always see a new map.
     */
    private val _categoryPlugins = MutableStateFlow<Map<Int, CategoryPluginState>>(emptyMap())
    val categoryPlugins: StateFlow<Map<Int, CategoryPluginState>> = _categoryPlugins.asStateFlow()
    internal val _installedPackages = MutableStateFlow<Set<String>>(emptySet())
    val installedPackages: StateFlow<Set<String>> = _installedPackages.asStateFlow()
    /**
     * Guards the check-and-mark step and the merge step of `loadCategory`, together with the index
     * maps they update. The network request itself runs outside the lock.
     */
    private val categoryMutex = Mutex()
    /**
     * Serializes the read-modify-write of `_installedPackages` when installation checks on the IO
     * dispatcher overlap.
     */
    internal val installedStateMutex = Mutex()
    /**
     * Reads `prefs` during construction, so the home tab can show the category names from the last
     * successful bootstrap before the network answers.
     */
    private val _categories = MutableStateFlow(loadCachedCategories())
    val categories: StateFlow<List<AppCategory>> = _categories.asStateFlow()
    private val _messages = MutableStateFlow<List<MessageItem>>(emptyList())
    val messages: StateFlow<List<MessageItem>> = _messages.asStateFlow()
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread.asStateFlow()
    private val _messagesLoadingMore = MutableStateFlow(false)
    val messagesLoadingMore: StateFlow<Boolean> = _messagesLoadingMore.asStateFlow()
    private val _systemMessages = MutableStateFlow<List<MessageItem>>(emptyList())
    val systemMessages: StateFlow<List<MessageItem>> = _systemMessages.asStateFlow()
    private val _systemUnread = MutableStateFlow(0)
    val systemUnread: StateFlow<Int> = _systemUnread.asStateFlow()
    private val _systemMessagesLoadingMore = MutableStateFlow(false)
    val systemMessagesLoadingMore: StateFlow<Boolean> = _systemMessagesLoadingMore.asStateFlow()
    private val _config = MutableStateFlow<AppConfig?>(null)
    val config: StateFlow<AppConfig?> = _config.asStateFlow()
    private val _user = MutableStateFlow(loadSession())
    val user: StateFlow<UserSession?> = _user.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _adStatus = MutableStateFlow(AdStatus.IDLE)
    val adStatus: StateFlow<AdStatus> = _adStatus.asStateFlow()
    private val _adMessage = MutableStateFlow<String?>(null)
    val adMessage: StateFlow<String?> = _adMessage.asStateFlow()
    private val _checkinStatus = MutableStateFlow<CheckinStatus?>(null)
    val checkinStatus: StateFlow<CheckinStatus?> = _checkinStatus.asStateFlow()
    private val _checkinLoading = MutableStateFlow(false)
    val checkinLoading: StateFlow<Boolean> = _checkinLoading.asStateFlow()
    private val _pointLogs = MutableStateFlow<List<PointLogItem>>(emptyList())
    val pointLogs: StateFlow<List<PointLogItem>> = _pointLogs.asStateFlow()
    private val _pointLogsLoading = MutableStateFlow(false)
    val pointLogsLoading: StateFlow<Boolean> = _pointLogsLoading.asStateFlow()
    private val _inviteInfo = MutableStateFlow<InviteInfo?>(null)
    val inviteInfo: StateFlow<InviteInfo?> = _inviteInfo.asStateFlow()
    private val _inviteLoading = MutableStateFlow(false)
    val inviteLoading: StateFlow<Boolean> = _inviteLoading.asStateFlow()
    private val _invitees = MutableStateFlow<List<InviteeItem>>(emptyList())
    val invitees: StateFlow<List<InviteeItem>> = _invitees.asStateFlow()
    private val _inviteesLoading = MutableStateFlow(false)
    val inviteesLoading: StateFlow<Boolean> = _inviteesLoading.asStateFlow()
    private val _inviteesHasMore = MutableStateFlow(false)
    val inviteesHasMore: StateFlow<Boolean> = _inviteesHasMore.asStateFlow()
    private val _inviteLogs = MutableStateFlow<List<InviteLogItem>>(emptyList())
    val inviteLogs: StateFlow<List<InviteLogItem>> = _inviteLogs.asStateFlow()
    private val _inviteLogsLoading = MutableStateFlow(false)
    val inviteLogsLoading: StateFlow<Boolean> = _inviteLogsLoading.asStateFlow()
    private val _inviteLogsHasMore = MutableStateFlow(false)
    val inviteLogsHasMore: StateFlow<Boolean> = _inviteLogsHasMore.asStateFlow()
    /**
     * For each paged list, the page value is the last page the server confirmed, and 0 means no
     * page is loaded yet or a reset is pending. The in-flight flags are plain vars that are only
     * changed from viewModelScope coroutines and from callers on the main thread.
     */
    private var messagesPage = 0
    private var messagesHasMore = true
    private var messagesRequestInFlight = false
    private var systemMessagesPage = 0
    private var systemMessagesHasMore = true
    private var systemMessagesRequestInFlight = false
    private var pointLogsPage = 0
    private var pointLogsHasMore = true
    private var pointLogsRequestInFlight = false
    private var inviteesPage = 0
    private var inviteesHasMoreFlag = true
    private var inviteesRequestInFlight = false
    private var inviteLogsPage = 0
    private var inviteLogsHasMoreFlag = true
    private var inviteLogsRequestInFlight = false
    /**
     * Holds the package names that already have an installation check queued, so each package is
     * checked only once unless a forced check is requested.
     */
    private val installedStateRequested = mutableSetOf<String>()
    /**
     * Set only when a reward token arrives. It is attached to the later ad events of that session.
     */
    private var adRewardTransId: String? = null
    /**
     * Names the tab that `closeLogin` returns to. The default is 2, which `selectTab` maps to the
     * ME screen.
     */
    private var loginReturnTab = 2
    /**
     * Keeps `refreshUser` to a single request at a time. It is cleared in a finally block.
     */
    private var userRefreshInFlight = false

    /**
     * Properties declared below this block are initialized only after it has run. Code reached
     * synchronously from `refresh` or `reportActive` must therefore not use the update flows.
     */
    init {
        refresh()
        reportActive()
    }

    internal val _appUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    val appUpdate: StateFlow<AppUpdateInfo?> = _appUpdate.asStateFlow()
    internal val _updateChecking = MutableStateFlow(false)
    val updateChecking: StateFlow<Boolean> = _updateChecking.asStateFlow()
    internal val _updating = MutableStateFlow(false)
    val updating: StateFlow<Boolean> = _updating.asStateFlow()
    internal val _updateMessage = MutableStateFlow<String?>(null)
    val updateMessage: StateFlow<String?> = _updateMessage.asStateFlow()

    /**
     * Does nothing without a session. The call is fire-and-forget and its result is ignored.
     */
    fun reportActive() {
        val current = _user.value ?: return
        viewModelScope.launch { api.markActive(current) }
    }

    /**
     * Reloads only the message lists whose screen is not open, so a list the user is reading is
     * not cleared under them. It then refreshes both unread counters, which also updates the
     * counter of the open screen. A reload is skipped by the loader's own guard while a request
     * for that list is still in flight.
     */
    fun pollMessages() {
        val current = _user.value ?: return
        val isMessages = _screen.value == AppScreen.MESSAGES
        val isSystem = _screen.value == AppScreen.SYSTEM_MESSAGES
        if (!isMessages) loadMessages(reset = true)
        if (!isSystem) loadSystemMessages(reset = true)
        viewModelScope.launch {
            // limit 1 because only the unread counter is read from these calls.
            api.messages(current, page = 1, limit = 1).value?.takeIf { isCurrent(current) }?.let {
                _unread.value = it.unread
            }
            api.systemMessages(current, page = 1, limit = 1).value?.takeIf { isCurrent(current) }?.let {
                _systemUnread.value = it.unread
            }
        }
    }

    /**
     * Runs the bootstrap: it applies the config and initializes the ad SDK, normalizes and caches
     * the categories, and loads the first category. Messages, system messages and check-in status
     * are then loaded whether or not the bootstrap succeeded. `_loading` is cleared once these
     * loads have been started, not when they finish.
     */
    fun refresh() {
        viewModelScope.launch {
            AdDiagnostics.info(getApplication(), "bootstrap: requesting backend configuration")
            _loading.value = true
            val result = api.bootstrap()
            result.value?.let {
                AdDiagnostics.info(
                    getApplication(),
                    "bootstrap: adEnabled=${it.config.adEnabled}, appId=${it.config.adAppId.ifBlank { "<blank>" }}, " +
                        "rewardId=${it.config.adRewardId.ifBlank { "<blank>" }}, points=${it.config.adRewardPoints}",
                )
                _config.value = it.config
                // Persists the ad app id with the other preferences.
                prefs.edit().putString("ad_app_id", it.config.adAppId).apply()
                AdManager.initialize(getApplication(), it.config.adAppId)
                // Keeps the first category for each id. When the server returns none, a single
                // fallback category with id 1 is used, so the home tab always has at least one
                // category to load.
                val normalizedCategories = it.categories.distinctBy(AppCategory::id)
                    .ifEmpty { listOf(AppCategory(1, "全部")) }
                // Compares the id lists in order, so a rename alone counts as no change. For
                // example, cached ids [1, 2] against new ids [1, 3] count as changed, and so does
                // a reordering to [2, 1].
                val categoryIdsChanged = _categories.value.map(AppCategory::id) != normalizedCategories.map(AppCategory::id)
                _categories.value = normalizedCategories
                prefs.edit().putString(
                    "categories_cache",
                    JSONArray().apply {
                        normalizedCategories.forEach { category ->
                            put(JSONObject().put("id", category.id).put("name", category.name))
                        }
                    }.toString(),
                ).apply()
                // Per-category state and the index are keyed by category id, so they are dropped
                // when the set of categories changes.
                if (categoryIdsChanged) {
                    _categoryPlugins.value = emptyMap()
                    clearPluginIndex()
                }
                // Only the first category is loaded here. `loadCategory` skips it if it is already
                // loaded, and other categories load when they are asked for.
                _categories.value.firstOrNull()?.let { category -> loadCategory(category.id) }
            } ?: run {
                AdDiagnostics.error(getApplication(), "bootstrap failed: ${result.message}")
                _error.value = result.message
            }
            loadMessages(reset = true)
            loadSystemMessages(reset = true)
            loadCheckinStatus()
            _loading.value = false
        }
    }

    /**
     * Loads page 1 of a category, or the next page when `append` is true, and merges the answer
     * into the per-category state and the combined index. Ids of zero or below are ignored.
     * `force` reloads page 1 even when the category is already loaded, but it never overrides a
     * load that is still running.
     */
    fun loadCategory(categoryId: Int, append: Boolean = false, force: Boolean = false) {
        if (categoryId <= 0) return
        viewModelScope.launch {
            // Mark the category as loading under the lock so overlapping requests are skipped.
            val request = categoryMutex.withLock {
                val current = _categoryPlugins.value[categoryId] ?: CategoryPluginState()
                // Skips the request when a load for this category is already running, or when a
                // plain call finds the category already loaded.
                if (current.loading || (!force && !append && current.loaded)) return@withLock null
                if (append && !current.hasMore) return@withLock null
                // Derives the next page from the number of items held. For example, 80 items at a
                // page size of 40 request page 3. 45 items request page 2 again, and the
                // `distinctBy` in the merge drops the repeated ids.
                val page = if (append) current.items.size / CATEGORY_PAGE_SIZE + 1 else 1
                _categoryPlugins.value = _categoryPlugins.value + (
                    categoryId to current.copy(loading = true, error = null)
                    )
                // Returns the page and a snapshot of the state. A null result from the lock ends
                // the coroutine without a request.
                page to current
            } ?: return@launch
            val page = request.first
            val currentSnapshot = request.second

            val result = api.plugins(categoryId, page, CATEGORY_PAGE_SIZE)
            categoryMutex.withLock {
                // Falls back to the snapshot if the entry was removed while the request ran, for
                // example by a category change or by logout.
                val current = _categoryPlugins.value[categoryId] ?: currentSnapshot
                val next = result.value?.let { data ->
                    val merged = if (page > 1) current.items + data.items else data.items
                    CategoryPluginState(
                        items = sortPinned(merged.distinctBy(PluginItem::id)),
                        loading = false,
                        loaded = true,
                        hasMore = data.hasMore,
                    )
                } ?: current.copy(
                    loading = false,
                    loaded = current.loaded,
                    error = result.message ?: "插件加载失败",
                )
                _categoryPlugins.value = _categoryPlugins.value + (categoryId to next)
                // The index and `_plugins` change only on success. A page-1 answer replaces this
                // category's share of the index, and a later page adds to it.
                if (result.value != null) {
                    updatePluginIndex(categoryId, next.items, replaceCategory = page == 1)
                    _plugins.value = sortPinned(pluginIndex.values.toList())
                }
            }
        }
    }

    /**
     * Pinned first, then higher id.
     */
    private fun sortPinned(items: List<PluginItem>): List<PluginItem> =
        items.sortedWith(PinnedThenByIdComparator(PinnedComparator()))

    /**
     * A forced reload requests page 1 again while the category keeps its items until the answer
     * arrives. `refreshCategory` below does the same.
     */
    fun retryCategory(categoryId: Int) = loadCategory(categoryId, force = true)

    fun refreshCategory(categoryId: Int) = loadCategory(categoryId, force = true)

    /**
     * Checks on the IO dispatcher whether the plugins' packages are installed, then updates
     * `_installedPackages`. Items with a blank package name are never checked.
     */
    fun ensureInstalledStates(items: List<PluginItem>, force: Boolean = false) {
        val candidates = items
            .filter { item -> item.packageName.isNotBlank() }
            .filter { item -> force || installedStateRequested.add(item.packageName) }
        if (candidates.isEmpty()) return
        // A forced check bypasses the filter above, so the package names are recorded here
        // instead.
        if (force) candidates.forEach { item -> installedStateRequested += item.packageName }
        viewModelScope.launch(Dispatchers.IO) {
            val installed = candidates
                .filter { item -> runCatching { PluginRuntime.isInstalled(getApplication(), item) }.getOrDefault(false) }
                .map(PluginItem::packageName)
                .toSet()
            val checked = candidates.map(PluginItem::packageName).toSet()
            installedStateMutex.withLock {
                // Replaces the result for every checked package and leaves all other packages as
                // they were. For example, with {a, b} stored, {b, c} checked and {c} installed,
                // the new set is {a, c}.
                _installedPackages.value = _installedPackages.value - checked + installed
            }
        }
    }

    /**
     * Forces a new installation check for one plugin, for example after it has been installed or
     * removed.
     */
    fun refreshInstalledState(plugin: PluginItem) {
        installedStateRequested.remove(plugin.packageName)
        ensureInstalledStates(listOf(plugin), force = true)
    }

    fun setScreen(screen: AppScreen) {
        // Remembers the tab the user came from, so `closeLogin` returns to it.
        if (screen == AppScreen.LOGIN) loginReturnTab = _selectedTab.value
        _screen.value = screen
    }

    fun openLogin(returnTab: Int) {
        // Clamps the tab to 0..2, so a 5 becomes 2 and a -1 becomes 0.
        loginReturnTab = returnTab.coerceIn(0, 2)
        _screen.value = AppScreen.LOGIN
    }

    /**
     * Re-selects the current tab. This restores that tab's screen and repeats the tab's loading
     * side effects.
     */
    fun goBack() = selectTab(_selectedTab.value)

    fun closeLogin() {
        selectTab(loginReturnTab)
    }

    fun ensureSystemMessagesLoaded() {
        // A page value of 0 means no system message page has been confirmed yet.
        if (systemMessagesPage == 0) loadSystemMessages(reset = true)
    }

    /**
     * Maps tab 1 to DISCOVER, tab 2 to ME and every other index to HOME.
     */
    fun selectTab(index: Int) {
        _selectedTab.value = index
        _screen.value = when (index) {
            1 -> AppScreen.DISCOVER
            2 -> AppScreen.ME
            else -> AppScreen.HOME
        }
        // Messages are loaded only on the first visit to tab 1. Later visits keep the list, which
        // `pollMessages` refreshes.
        if (index == 1 && messagesPage == 0) loadMessages(reset = true)
        if (index == 2) {
            refreshUser()
            // Messages created on the backend since the last load (rewards, recharges) show here.
            pollMessages()
            loadCheckinStatus()
        }
    }

    fun setDarkMode(value: Boolean) {
        _darkMode.value = value
        prefs.edit().putBoolean("dark_mode", value).apply()
    }

    fun setFollowSystem(value: Boolean) {
        _followSystem.value = value
        prefs.edit().putBoolean("follow_system", value).apply()
    }

    /**
     * Sets the checking flag before the request starts. The request runs on IO, and the result is
     * passed back on the main thread to `handleAppUpdateResult` together with `silent`.
     */
    fun checkAppUpdate(silent: Boolean = true) {
        _updateChecking.value = true
        viewModelScope.launch(Dispatchers.IO) {
            val result = api.appUpdate()
            withContext(Dispatchers.Main) { handleAppUpdateResult(this@ToolboxViewModel, result, silent) }
        }
    }

    fun dismissUpdate() {
        _appUpdate.value = null
        _updating.value = false
        _updateMessage.value = null
    }

    /**
     * Returns early when there is no update or an update is already running. Browser mode, matched
     * case-insensitively, only opens the link and never sets `_updating`.
     */
    fun startUpdate() {
        val info = _appUpdate.value ?: return
        val application = getApplication<Application>()
        if (_updating.value) return
        if (info.mode.equals("browser", ignoreCase = true)) {
            if (!UpdateInstaller.openBrowser(application, info.apkUrl)) {
                _updateMessage.value = "无法打开浏览器，请手动下载更新"
            } else {
                _updateMessage.value = null
            }
            return
        }
        // Without permission to install packages, the request for it is made and the user must
        // press update again once it is granted.
        if (!UpdateInstaller.hasInstallPermission(application)) {
            UpdateInstaller.requestInstallPermission(application)
            _updateMessage.value = "请先允许安装未知来源应用，再点击更新"
            return
        }
        // `_updating` is set before the download starts, so a second tap returns at the check
        // above.
        _updating.value = true
        viewModelScope.launch(Dispatchers.IO) { startUpdate(application, info, this@ToolboxViewModel) }
    }

    /**
     * Collects the runs of digits as numbers. For example, "v1.10.2-beta3" gives [1, 10, 2, 3],
     * and a run too long for a Long becomes 0.
     */
    private fun digitsOf(s: String): List<Long> =
        Regex("\\d+").findAll(s).map { it.value.toLongOrNull() ?: 0L }.toList()

    /**
     * Compares the numeric parts from left to right and treats a missing part as 0. So "1.2"
     * against "1.2.0" gives 0, "1.10" against "1.9" gives 1, and "1.2" against "1.3" gives -1.
     */
    internal fun compareVersions(a: String, b: String): Int {
        val pa = digitsOf(a)
        val pb = digitsOf(b)
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val x = pa.getOrElse(i) { 0L }
            val y = pb.getOrElse(i) { 0L }
            if (x > y) return 1
            if (x < y) return -1
        }
        return 0
    }

    fun clearError() { _error.value = null }

    fun clearAdMessage() { _adMessage.value = null }

    /**
     * Drives the rewarded ad through LOADING, READY, PLAYING, VERIFYING, and then SUCCESS or
     * ERROR. Each step is reported to the backend through `reportAdEvent`, and problems are shown
     * through `_adMessage`.
     */
    fun watchAd(activity: Activity?) {
        val current = _user.value
        val currentConfig = _config.value
        AdDiagnostics.info(
            getApplication(),
            "watchAd: activity=${activity?.javaClass?.name ?: "<null>"}, user=${current?.id ?: "<none>"}, config=${currentConfig != null}",
        )
        // A new attempt is ignored while an ad is loading, playing or being verified. From IDLE,
        // READY, SUCCESS or ERROR a new attempt starts.
        if (_adStatus.value == AdStatus.LOADING || _adStatus.value == AdStatus.PLAYING || _adStatus.value == AdStatus.VERIFYING) return
        if (activity == null || current == null) {
            AdDiagnostics.error(getApplication(), "watchAd rejected: missing Activity or user session")
            _adMessage.value = "请先登录后再观看广告"
            _adStatus.value = AdStatus.ERROR
            return
        }
        if (currentConfig == null || !currentConfig.adEnabled || currentConfig.adAppId.isBlank() || currentConfig.adRewardId.isBlank()) {
            AdDiagnostics.error(
                getApplication(),
                "watchAd rejected: backend config invalid; enabled=${currentConfig?.adEnabled}, appIdBlank=${currentConfig?.adAppId?.isBlank()}, rewardIdBlank=${currentConfig?.adRewardId?.isBlank()}",
            )
            _adMessage.value = "广告暂不可用"
            _adStatus.value = AdStatus.ERROR
            return
        }
        // LOADING is set before SDK initialization, so the UI shows progress while it runs.
        _adStatus.value = AdStatus.LOADING
        AdDiagnostics.info(getApplication(), "watchAd: loading state shown before SDK initialization")
        if (!AdManager.initialize(getApplication(), currentConfig.adAppId)) {
            val reason = AdManager.initializationError() ?: "SDK 初始化失败"
            AdDiagnostics.error(getApplication(), "watchAd rejected: SDK initialization returned false; reason=$reason")
            _adStatus.value = AdStatus.ERROR
            _adMessage.value = "广告初始化失败：$reason"
            return
        }
        // The request event has no transaction id yet.
        reportAdEvent(current, "request", currentConfig.adRewardId)
        AdManager.load(activity, currentConfig.adRewardId, current.id.toString(), object : AdManager.Callbacks {
            override fun onLoading() {
                AdDiagnostics.info(getApplication(), "callback bridge: loading")
                _adStatus.value = AdStatus.LOADING
            }

            override fun onReady() {
                AdDiagnostics.info(getApplication(), "callback bridge: ready, requesting show")
                // The ad is shown as soon as it is ready, without waiting for further user input.
                _adStatus.value = AdStatus.READY
                reportAdEvent(current, "load", currentConfig.adRewardId, adRewardTransId)
                AdManager.show()
            }

            override fun onPlayStart() {
                AdDiagnostics.info(getApplication(), "callback bridge: play started")
                _adStatus.value = AdStatus.PLAYING
                reportAdEvent(current, "play", currentConfig.adRewardId, adRewardTransId)
            }

            override fun onPlayEnd() {
                AdDiagnostics.info(getApplication(), "callback bridge: play ended")
                reportAdEvent(current, "play_end", currentConfig.adRewardId, adRewardTransId)
            }

            override fun onRewardToken(transId: String) {
                AdDiagnostics.info(getApplication(), "callback bridge: reward token received, registering transId=$transId")
                // A blank token ends the flow in ERROR and no verification is started.
                if (transId.isBlank()) {
                    _adStatus.value = AdStatus.ERROR
                    _adMessage.value = "奖励信息无效"
                    return
                }
                adRewardTransId = transId
                _adStatus.value = AdStatus.VERIFYING
                viewModelScope.launch { verifyAdReward(current, transId).join() }
            }

            override fun onClosed() {
                AdDiagnostics.info(getApplication(), "callback bridge: closed")
                reportAdEvent(current, "closed", currentConfig.adRewardId, adRewardTransId)
                // Closing the ad resets only PLAYING or READY to IDLE. VERIFYING, SUCCESS and
                // ERROR stay, so the verification result remains visible after the ad closes.
                if (_adStatus.value == AdStatus.PLAYING || _adStatus.value == AdStatus.READY) {
                    _adStatus.value = AdStatus.IDLE
                }
            }

            override fun onError(message: String) {
                AdDiagnostics.error(getApplication(), "callback bridge: error=$message")
                reportAdEvent(current, "error", currentConfig.adRewardId, adRewardTransId, message)
                _adStatus.value = AdStatus.ERROR
                _adMessage.value = message
            }
        })
    }

    /**
     * Fire-and-forget: each event is sent in its own coroutine and the result is ignored.
     */
    private fun reportAdEvent(
        user: UserSession,
        event: String,
        placement: String,
        transId: String? = null,
        message: String? = null,
    ) {
        viewModelScope.launch {
            api.sendAdEvent(user, event, placement, transId, message)
        }
    }

    // Polls the reward status once per second until it is credited or rejected.
    private fun verifyAdReward(user: UserSession, transId: String) = viewModelScope.launch {
        // Makes at most 15 attempts, so the wait is about 15 seconds plus request time. A null
        // status, from a failed request, counts as not yet decided.
        repeat(15) {
            val status = api.adRewardStatus(user, transId).value
            if (status?.status == "credited") {
                _adStatus.value = AdStatus.SUCCESS
                _adMessage.value = if (status.points > 0) "已获得 ${status.points} 积分" else "奖励已到账"
                // Reloads the user and the system messages so that the new points and the reward
                // notice are shown.
                refreshUser()
                loadSystemMessages(reset = true)
                return@launch
            }
            if (status?.status == "rejected") {
                _adStatus.value = AdStatus.ERROR
                _adMessage.value = status.message.ifBlank { "奖励暂未到账，请稍后查看消息" }
                return@launch
            }
            delay(1_000)
        }
        // This is reached only when every attempt found no decision. The reward may still be
        // credited later.
        _adStatus.value = AdStatus.ERROR
        _adMessage.value = "奖励正在确认，请稍后查看系统通知"
    }

    /**
     * On success `saveSession` sets the user before `reportActive` and `loadCheckinStatus` run, so
     * both use the new session. `_loading` is cleared after `onDone` has been called.
     */
    fun login(email: String, password: String, onDone: (Boolean) -> Unit) = viewModelScope.launch {
        _loading.value = true
        val result = api.login(email, password)
        result.value?.let {
            saveSession(it)
            reportActive()
            loadCheckinStatus()
            onDone(true)
        } ?: run {
            _error.value = result.message
            onDone(false)
        }
        _loading.value = false
    }

    fun register(email: String, password: String, onDone: (Boolean) -> Unit) = viewModelScope.launch {
        _loading.value = true
        // Unlike login, registration also sends the device description from `deviceId`.
        val result = api.register(email, password, deviceId())
        result.value?.let {
            saveSession(it)
            reportActive()
            loadCheckinStatus()
            onDone(true)
        } ?: run {
            _error.value = result.message
            onDone(false)
        }
        _loading.value = false
    }

    /**
     * Removes only the stored session keys. The theme flags, the cached categories and the ad app
     * id stay in preferences.
     */
    fun logout() {
        prefs.edit().remove("id").remove("username").remove("email").remove("points").remove("token").apply()
        _user.value = null
        _messages.value = emptyList()
        _unread.value = 0
        messagesPage = 0
        messagesHasMore = true
        _systemMessages.value = emptyList()
        _systemUnread.value = 0
        systemMessagesPage = 0
        systemMessagesHasMore = true
        _pointLogs.value = emptyList()
        pointLogsPage = 0
        pointLogsHasMore = true
        _inviteInfo.value = null
        _invitees.value = emptyList()
        inviteesPage = 0
        inviteesHasMoreFlag = true
        _inviteesHasMore.value = false
        _inviteLogs.value = emptyList()
        inviteLogsPage = 0
        inviteLogsHasMoreFlag = true
        // Both invite has-more flows go to false while the internal flags go back to true, so the
        // lists read as empty until a new load succeeds.
        _inviteLogsHasMore.value = false
        // Per-category plugin state goes with the combined index and list, so the home tab loads
        // the categories, and with them the index, again.
        _categoryPlugins.value = emptyMap()
        clearPluginIndex()
        _checkinStatus.value = null
        _screen.value = AppScreen.HOME
        _selectedTab.value = 0
    }

    /**
     * Works without a session as well: a null user is passed to the request. `isCurrent` treats
     * null as current while no one is logged in.
     */
    fun loadMessages(reset: Boolean = false) {
        if (messagesRequestInFlight || (!reset && !messagesHasMore)) return
        // A reset requests page 1 and otherwise asks for the page after the last one confirmed.
        val page = if (reset) 1 else messagesPage + 1
        if (reset) {
            messagesPage = 0
            messagesHasMore = true
            _messages.value = emptyList()
        }
        messagesRequestInFlight = true
        _messagesLoadingMore.value = true
        val user = _user.value
        viewModelScope.launch {
            val result = api.messages(user, page, limit = 20)
            val data = result.value
            // An answer for a session that has since changed is ignored, and only the flags below
            // are cleared.
            val stale = !isCurrent(user)
            if (data != null && !stale) {
                _messages.value = if (page == 1) data.items else (_messages.value + data.items).distinctBy(MessageItem::id)
                _unread.value = data.unread
                // Uses the page number the server returned rather than the one requested.
                messagesPage = data.page
                messagesHasMore = data.hasMore
            } else if (page == 1 && !stale) {
                _error.value = result.message
            }
            messagesRequestInFlight = false
            _messagesLoadingMore.value = false
        }
    }

    fun loadSystemMessages(reset: Boolean = false) {
        // Unlike `loadMessages`, this loader needs a session.
        if (systemMessagesRequestInFlight || (!reset && !systemMessagesHasMore)) return
        val current = _user.value ?: return
        val page = if (reset) 1 else systemMessagesPage + 1
        if (reset) {
            systemMessagesPage = 0
            systemMessagesHasMore = true
            _systemMessages.value = emptyList()
        }
        systemMessagesRequestInFlight = true
        _systemMessagesLoadingMore.value = true
        viewModelScope.launch {
            val result = api.systemMessages(current, page, limit = 20)
            val data = result.value
            val stale = !isCurrent(current)
            if (data != null && !stale) {
                _systemMessages.value = if (page == 1) data.items else (_systemMessages.value + data.items).distinctBy(MessageItem::id)
                _systemUnread.value = data.unread
                systemMessagesPage = data.page
                systemMessagesHasMore = data.hasMore
            } else if (page == 1 && !stale) {
                _error.value = result.message
            }
            systemMessagesRequestInFlight = false
            _systemMessagesLoadingMore.value = false
        }
    }

    fun loadCheckinStatus() {
        val current = _user.value ?: return
        viewModelScope.launch {
            api.checkinStatus(current).value?.takeIf { isCurrent(current) }?.let { status ->
                _checkinStatus.value = status
                // Stored points follow the server's remaining points. For example, a session
                // holding 100 while the server reports 120 is saved with 120.
                if (status.remainingPoints != current.points) {
                    saveSession(current.copy(points = status.remainingPoints))
                }
            }
        }
    }

    /**
     * Follows the same paging pattern as the message loaders, without the stale-session check.
     */
    fun loadPointLogs(reset: Boolean = false) {
        val current = _user.value ?: return
        if (pointLogsRequestInFlight || (!reset && !pointLogsHasMore)) return
        val page = if (reset) 1 else pointLogsPage + 1
        if (reset) {
            pointLogsPage = 0
            pointLogsHasMore = true
            _pointLogs.value = emptyList()
        }
        pointLogsRequestInFlight = true
        _pointLogsLoading.value = true
        viewModelScope.launch {
            val result = api.pointLogs(current, page, limit = 20)
            val data = result.value
            if (data != null) {
                _pointLogs.value = if (page == 1) data.items else (_pointLogs.value + data.items).distinctBy(PointLogItem::id)
                pointLogsPage = data.page
                pointLogsHasMore = data.hasMore
            } else if (page == 1) {
                _error.value = result.message
            }
            pointLogsRequestInFlight = false
            _pointLogsLoading.value = false
        }
    }

    fun loadInviteInfo() {
        val current = _user.value ?: return
        if (_inviteLoading.value) return
        _inviteLoading.value = true
        viewModelScope.launch {
            val result = api.inviteInfo(current)
            // A successful load also reloads both invite lists from page 1.
            result.value?.let {
                _inviteInfo.value = it
                loadInvitees(reset = true)
                loadInviteLogs(reset = true)
            } ?: run {
                _error.value = result.message
            }
            _inviteLoading.value = false
        }
    }

    /**
     * Failures are silent on every page. `_inviteesHasMore` is false until the first success,
     * while the internal flag starts true so that the first load is allowed.
     */
    fun loadInvitees(reset: Boolean = false) {
        val current = _user.value ?: return
        if (inviteesRequestInFlight || (!reset && !inviteesHasMoreFlag)) return
        val page = if (reset) 1 else inviteesPage + 1
        if (reset) {
            inviteesPage = 0
            inviteesHasMoreFlag = true
            _invitees.value = emptyList()
        }
        inviteesRequestInFlight = true
        _inviteesLoading.value = true
        viewModelScope.launch {
            api.inviteList(current, page, limit = 20).value?.let { data ->
                _invitees.value = if (page == 1) data.items else (_invitees.value + data.items).distinctBy(InviteeItem::id)
                inviteesPage = data.page
                inviteesHasMoreFlag = data.hasMore
                _inviteesHasMore.value = data.hasMore
            }
            inviteesRequestInFlight = false
            _inviteesLoading.value = false
        }
    }

    /**
     * Follows the same pattern as `loadInvitees`, for the invite log.
     */
    fun loadInviteLogs(reset: Boolean = false) {
        val current = _user.value ?: return
        if (inviteLogsRequestInFlight || (!reset && !inviteLogsHasMoreFlag)) return
        val page = if (reset) 1 else inviteLogsPage + 1
        if (reset) {
            inviteLogsPage = 0
            inviteLogsHasMoreFlag = true
            _inviteLogs.value = emptyList()
        }
        inviteLogsRequestInFlight = true
        _inviteLogsLoading.value = true
        viewModelScope.launch {
            api.inviteLogs(current, page, limit = 20).value?.let { data ->
                _inviteLogs.value = if (page == 1) data.items else (_inviteLogs.value + data.items).distinctBy(InviteLogItem::id)
                inviteLogsPage = data.page
                inviteLogsHasMoreFlag = data.hasMore
                _inviteLogsHasMore.value = data.hasMore
            }
            inviteLogsRequestInFlight = false
            _inviteLogsLoading.value = false
        }
    }

    fun checkin() {
        // Without a session the user is sent to login, and `setScreen` records the tab to return
        // to.
        val current = _user.value ?: run {
            _error.value = "请先登录后签到"
            setScreen(AppScreen.LOGIN)
            return
        }
        if (_checkinLoading.value) return
        val previousStatus = _checkinStatus.value
        // An already confirmed check-in is not sent again.
        if (previousStatus?.checkedIn == true) return
        _checkinLoading.value = true
        viewModelScope.launch {
            val result = api.checkin(current)
            val data = result.value
            if (data != null) {
                // Without a loaded status, a new one is built with checkedIn = true. An existing
                // status keeps its other fields and only these four change.
                _checkinStatus.value = (_checkinStatus.value ?: CheckinStatus(checkedIn = true)).copy(
                    checkedIn = true,
                    justCheckedIn = true,
                    remainingPoints = data.remainingPoints,
                    awardedPoints = data.awardedPoints,
                )
                // The session's points are set to the server's remaining points, and system
                // messages are reloaded to show the check-in notice.
                saveSession(current.copy(points = data.remainingPoints))
                loadSystemMessages(reset = true)
                // The success text goes through the ad message flow. The server's message is used
                // when there is one, and otherwise a text with the awarded points.
                _adMessage.value = result.message ?: "签到成功，获得 ${data.awardedPoints} 积分"
            } else {
                _error.value = result.message ?: "签到失败"
            }
            _checkinLoading.value = false
        }
    }

    fun changePassword(oldPassword: String, newPassword: String, onResult: (String?) -> Unit) {
        val current = _user.value ?: run {
            onResult("请先登录")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val result = api.changePassword(current.token, oldPassword, newPassword)
            // The result is handled on the main thread by `handleChangePasswordResult`, which
            // receives `onResult`.
            withContext(Dispatchers.Main) { handleChangePasswordResult(result, this@ToolboxViewModel, onResult) }
        }
    }

    fun redeemCard(code: String, onResult: (CardRechargeResult?, String) -> Unit) {
        val current = _user.value ?: run {
            onResult(null, "请先登录")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val result = api.redeemCard(current.token, code)
            withContext(Dispatchers.Main) {
                val data = result.value
                // Only a successful redeem updates the stored points. The callback always runs,
                // with the server's message or an empty string.
                if (data != null) saveSession(current.copy(points = data.remainingPoints))
                onResult(data, result.message.orEmpty())
            }
        }
    }

    fun refreshUser() {
        val current = _user.value ?: return
        // A call made while a refresh is running is dropped rather than queued.
        if (userRefreshInFlight) return
        userRefreshInFlight = true
        viewModelScope.launch {
            try {
                // A user returned for a session that has since changed is not saved.
                api.currentUser(current).value?.takeIf { isCurrent(current) }?.let(::saveSession)
            } finally {
                userRefreshInFlight = false
            }
        }
    }

    fun markMessageRead(message: MessageItem) {
        val current = _user.value ?: return
        viewModelScope.launch {
            api.markMessageRead(current, message.id)
            // Only a message still unread in the list lowers the server's count, by one.
            if (_messages.value.any { it.id == message.id && !it.isRead }) _unread.value -= 1
            // The list is updated after the server call returns, whatever its result.
            _messages.value = _messages.value.map { if (it.id == message.id) it.copy(isRead = true) else it }
        }
    }

    /**
     * Marks the message read locally before the server call. The passed message's own flag decides
     * whether the counter drops, so a message already read leaves it unchanged.
     */
    fun markSystemMessageRead(message: MessageItem) {
        val current = _user.value ?: return
        if (message.isRead) return
        _systemMessages.value = _systemMessages.value.map { if (it.id == message.id) it.copy(isRead = true) else it }
        _systemUnread.value -= 1
        viewModelScope.launch {
            api.markSystemMessageRead(current, message.id)
        }
    }

    /**
     * Clears the list flags and the counter at once. The server call follows and its result is
     * ignored.
     */
    fun markAllSystemMessagesRead() {
        val current = _user.value ?: return
        _systemMessages.value = _systemMessages.value.map { it.copy(isRead = true) }
        _systemUnread.value = 0
        viewModelScope.launch { api.markAllSystemMessagesRead(current) }
    }

    fun usePlugin(plugin: PluginItem, onDone: (Boolean) -> Unit) {
        // `onDone` is called at once with true, before the start event is sent. The event is sent
        // with the current user, or with null when logged out.
        onDone(true)
        viewModelScope.launch { api.sendEvent(_user.value, "plugin_start", plugin) }
    }

    fun reportPluginDownload(plugin: PluginItem) {
        viewModelScope.launch { api.sendEvent(_user.value, "download", plugin) }
    }

    /**
     * False once [session] was closed or replaced: an answer that arrives for it then is dropped, so
     * it neither restores the session nor shows its data.
     */
    private fun isCurrent(session: UserSession?) = _user.value?.token == session?.token

    /**
     * The flow is updated immediately. `apply` writes the preferences asynchronously.
     */
    internal fun saveSession(session: UserSession) {
        _user.value = session
        prefs.edit()
            .putLong("id", session.id)
            .putString("username", session.username)
            .putString("email", session.email)
            .putInt("points", session.points)
            .putString("token", session.token)
            .apply()
    }

    /**
     * A stored token alone decides whether a session exists. The other fields fall back to 0 or an
     * empty string.
     */
    private fun loadSession(): UserSession? {
        val token = prefs.getString("token", null) ?: return null
        return UserSession(
            id = prefs.getLong("id", 0),
            username = prefs.getString("username", "") ?: "",
            email = prefs.getString("email", "") ?: "",
            points = prefs.getInt("points", 0),
            token = token,
        )
    }

    /**
     * Builds the description from the manufacturer, the model and the API level, so on API level
     * 34 it ends in "-34".
     */
    private fun deviceId(): String = "${Build.MANUFACTURER}-${Build.MODEL}-${Build.VERSION.SDK_INT}"

    override fun onCleared() {
        // Releases the ad SDK state when the view model is destroyed.
        AdManager.destroy()
        super.onCleared()
    }

    /**
     * Empties all three index maps together with `_plugins`, so the reference counts never outlive
     * the index.
     */
    private fun clearPluginIndex() {
        pluginIndex.clear()
        pluginCategoriesById.clear()
        pluginIdsByCategory.clear()
        _plugins.value = emptyList()
    }

    // A plugin stays indexed while at least one loaded category still contains it.
    private fun updatePluginIndex(categoryId: Int, items: List<PluginItem>, replaceCategory: Boolean) {
        if (replaceCategory) {
            // On a page-1 reload, this category's old ids are dropped first. For example, if
            // category 3 held {10, 11} and plugin 10 is also in category 5, plugin 10 stays
            // indexed with {5}, while plugin 11 is left with an empty set and is removed.
            pluginIdsByCategory.remove(categoryId).orEmpty().forEach { id ->
                pluginCategoriesById[id]?.let { ids ->
                    ids.remove(categoryId)
                    if (ids.isEmpty()) {
                        pluginCategoriesById.remove(id)
                        pluginIndex.remove(id)
                    }
                }
            }
        }
        items.forEach { item ->
            pluginIndex[item.id] = item
            pluginCategoriesById.getOrPut(item.id) { mutableSetOf() }.add(categoryId)
        }
        // Stores the full id set of the category's merged list, so after an append it still covers
        // all pages loaded so far.
        pluginIdsByCategory[categoryId] = items.asSequence().map(PluginItem::id).toSet()
    }

    /**
     * Entries with a missing or non-positive id, or a blank name, are skipped. A malformed cache
     * gives an empty list instead of an exception.
     */
    private fun loadCachedCategories(): List<AppCategory> = runCatching {
        JSONArray(prefs.getString("categories_cache", "[]")).let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let { item ->
                    val id = item.optInt("id")
                    val name = item.optString("name").trim()
                    if (id > 0 && name.isNotBlank()) AppCategory(id, name) else null
                }
            }
        }.distinctBy(AppCategory::id)
    }.getOrDefault(emptyList())

    private companion object {
        // Used both as the request size and to work out the next page number from the number of
        // items held.
        const val CATEGORY_PAGE_SIZE = 40
    }
}
