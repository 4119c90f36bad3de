package link.proleech.android

import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import link.proleech.android.ui.Loc
import org.json.JSONObject

/**
 * Every state HomeScreen hands to connect, loadAll, pollTasks and the tabs, kept in one holder so
 * the tab files take one parameter. Credentials, the tab and "publish" start from prefs; the rest
 * is filled by connect / loadAll.
 */
internal class HomeScreenState(prefs: SharedPreferences) {
    val tab = mutableStateOf(prefs.getInt("tab", 0).coerceIn(0, 5))
    val note = mutableStateOf("")

    // Account (connect / loadAll).
    val account = mutableStateOf("")
    val username = mutableStateOf(prefs.getString("u", "") ?: "")
    val apiKey = mutableStateOf(prefs.getString("k", "") ?: "")
    val showKey = mutableStateOf(false)
    val connected = mutableStateOf(false)
    val currentLang = mutableStateOf(Loc.lang)
    val langs = mutableStateOf<List<Pair<String, String>>>(emptyList())
    val langMenuOpen = mutableStateOf(false)
    val hostsUsed = mutableStateOf<List<JSONObject>>(emptyList())
    val usedBytes = mutableStateOf(0L)
    val leftBytes = mutableStateOf(0L)
    val totalBytes = mutableStateOf(0L)
    val lastLogin = mutableStateOf("")
    val lastIp = mutableStateOf("")
    val lastUa = mutableStateOf("")
    val isPremium = mutableStateOf(false)
    val hostLimits = mutableStateOf<List<JSONObject>>(emptyList())
    val hostsCount = mutableStateOf(0)
    val supportedHosts = mutableStateOf<List<String>>(emptyList())
    val downHosts = mutableStateOf<List<String>>(emptyList())
    val bwmode = mutableStateOf("")
    val bwLockedUntil = mutableStateOf("")
    val nowUtc = mutableStateOf("")
    val nowMs = mutableStateOf(0L)
    val resetIn = mutableStateOf("")

    // Settings (loadAll fills them; Save settings sends them).
    val maxConcStr = mutableStateOf("3")
    val connsStr = mutableStateOf("4")
    val speedKbsStr = mutableStateOf("0")
    val autoRetry = mutableStateOf(false)
    val autoRetryMaxStr = mutableStateOf("3")
    val scheduleEnabled = mutableStateOf(false)
    val scheduleTime = mutableStateOf("02:00")
    val routeByHost = mutableStateOf(false)
    val checkOnAdd = mutableStateOf(false)
    val autoStart = mutableStateOf(false)
    val completeQuit = mutableStateOf(false)
    val useProxy = mutableStateOf(false)
    val remoteUpload = mutableStateOf(false)
    val publish = mutableStateOf(prefs.getBoolean("publish", true))

    // Downloads tab and its loops.
    val tasks = mutableStateOf<List<JSONObject>>(emptyList())
    val links = mutableStateOf("")
    val search = mutableStateOf("")
    val filterBy = mutableStateOf("all")
    val filterMenuOpen = mutableStateOf(false)
    val checkResults = mutableStateOf<List<JSONObject>>(emptyList())
    val checking = mutableStateOf(false)
    val sawPending = mutableStateOf(false)
    val completedAtArm = mutableStateOf<Set<String>>(emptySet())
    val quitCountdown = mutableStateOf(-1)
    val lastShareHandled = mutableStateOf("")

    // Per-task dialogs: a non-blank id opens its dialog.
    val removeTaskId = mutableStateOf("")
    val speedTaskId = mutableStateOf("")
    val speedText = mutableStateOf("")
    val renameTaskId = mutableStateOf("")
    val renameText = mutableStateOf("")
    val extractPwId = mutableStateOf("")
    val extractPwText = mutableStateOf("")
    val extracting: MutableSet<String> = mutableSetOf()

    // Torrents tab: the picked .torrent file.
    val torrentB64 = mutableStateOf("")
    val torrentName = mutableStateOf("")
    val torrentFiles = mutableStateOf<List<JSONObject>>(emptyList())
}
