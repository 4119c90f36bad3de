/*
 * Exposes the Python module proleech_bridge to Kotlin as a single object. Each method passes its
 * arguments, in order, to the Python function of the matching snake_case name through Chaquopy.
 * Every method except setObserver returns the Python result converted with toString. Nothing is
 * parsed here, so callers get the bridge's string form and must read it themselves. The module is
 * looked up on the first call of any method and reused afterwards, and that lookup goes through
 * Python.getInstance, so Python must already be started in the process.
 */
package link.proleech.android.download

import com.chaquo.python.PyObject
import com.chaquo.python.Python

/**
 * Thin Kotlin wrapper over the Chaquopy bridge module `proleech_bridge`.
 * Every call returns the bridge result as a string.
 */
object PyEngine {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls from different threads
     * still look the module up once. If the lookup throws, the exception reaches that caller and
     * is not cached, so the next call tries again.
     */
    private val bridge: PyObject by lazy {
        Python.getInstance().getModule("proleech_bridge")
    }

    // ---- Lifecycle ----
    fun configure(appDir: String): String =
        bridge.callAttr("configure", appDir).toString()

    /**
     * The parameter is Any, so the object is handed to Python as is, and no type check happens on
     * the Kotlin side.
     */
    fun setSecretBackend(backend: Any): String =
        bridge.callAttr("set_secret_backend", backend).toString()

    fun setAndroidId(value: String): String =
        bridge.callAttr("set_android_id", value).toString()

    /**
     * The default empty strings are sent as real arguments, so the Python function always receives
     * four positional values and must handle blanks itself.
     */
    fun startEngine(downloadDir: String,
                    baseUrl: String = "", username: String = "",
                    apiKey: String = ""): String =
        bridge.callAttr("start_engine", downloadDir, baseUrl, username,
                        apiKey).toString()

    /**
     * Unlike the other calls, the Python return value is discarded here, so whatever the bridge
     * returns for this call never reaches the caller.
     */
    fun setObserver(observer: Any) {
        bridge.callAttr("set_observer", observer)
    }

    // ---- Task CRUD ----
    fun addLink(url: String, remoteUpload: Boolean = false): String =
        bridge.callAttr("add_link", url, remoteUpload).toString()

    /**
     * Takes the same arguments in the same order as addLink; the two differ only in which Python
     * function receives them.
     */
    fun addAndStart(url: String, remoteUpload: Boolean = false): String =
        bridge.callAttr("add_and_start", url, remoteUpload).toString()

    fun start(taskId: String): String =
        bridge.callAttr("start", taskId).toString()

    fun pause(taskId: String): String =
        bridge.callAttr("pause", taskId).toString()

    fun resume(taskId: String): String =
        bridge.callAttr("resume", taskId).toString()

    fun cancel(taskId: String): String =
        bridge.callAttr("cancel", taskId).toString()

    /**
     * deleteFile has no default, unlike the flags on other calls, so every caller must decide
     * explicitly whether the file goes too.
     */
    fun remove(taskId: String, deleteFile: Boolean): String =
        bridge.callAttr("remove", taskId, deleteFile).toString()

    fun rename(taskId: String, newName: String): String =
        bridge.callAttr("rename", taskId, newName).toString()

    fun taskList(): String =
        bridge.callAttr("task_list").toString()

    fun taskState(taskId: String): String =
        bridge.callAttr("task_state", taskId).toString()

    // ---- Account / settings / status ----
    fun status(): String =
        bridge.callAttr("status").toString()

    fun account(): String =
        bridge.callAttr("account").toString()

    fun getSettings(): String =
        bridge.callAttr("get_settings").toString()

    /**
     * All three arguments are Ints and are matched by position only, so swapping two at a call
     * site compiles and silently sends the wrong setting.
     */
    fun setSettings(maxConcurrent: Int, conns: Int, speedKbs: Int): String =
        bridge.callAttr("set_settings", maxConcurrent, conns, speedKbs).toString()

    fun setTaskSpeed(taskId: String, kbs: Int): String =
        bridge.callAttr("set_task_speed", taskId, kbs).toString()

    fun accountFull(): String =
        bridge.callAttr("account_full").toString()

    fun hosts(): String =
        bridge.callAttr("hosts").toString()

    fun myDownloads(page: Int): String =
        bridge.callAttr("mydownloads", page).toString()

    /**
     * The ids travel as one string, so its separator format is whatever the Python side accepts;
     * nothing is validated or split here.
     */
    fun myDownloadsDelete(idsCsv: String): String =
        bridge.callAttr("mydownloads_delete", idsCsv).toString()

    fun devicesList(): String =
        bridge.callAttr("devices_list").toString()

    fun registerDevice(): String =
        bridge.callAttr("register_device").toString()

    /**
     * Device ids are Ints, while task ids elsewhere in this object are Strings.
     */
    fun deviceRemove(id: Int): String =
        bridge.callAttr("device_remove", id).toString()

    fun deviceRename(id: Int, label: String): String =
        bridge.callAttr("device_rename", id, label).toString()

    fun extractTask(taskId: String, password: String = ""): String =
        bridge.callAttr("extract_task", taskId, password).toString()

    fun startAll(): String = bridge.callAttr("start_all").toString()

    fun pauseAll(): String = bridge.callAttr("pause_all").toString()

    fun resumeAll(): String = bridge.callAttr("resume_all").toString()

    fun checkAll(): String = bridge.callAttr("check_all").toString()

    /**
     * delta is forwarded unchanged, with no check on its sign or size.
     */
    fun move(taskId: String, delta: Int): String =
        bridge.callAttr("move", taskId, delta).toString()

    fun removeDead(): String = bridge.callAttr("remove_dead").toString()

    fun checkLinks(urlsJson: String): String =
        bridge.callAttr("check_links", urlsJson).toString()

    fun limits(): String = bridge.callAttr("limits").toString()

    fun getProxy(): String = bridge.callAttr("get_proxy").toString()

    fun setProxy(enabled: Boolean): String =
        bridge.callAttr("set_proxy", enabled).toString()

    fun logText(): String = bridge.callAttr("log_text").toString()

    fun getFlags(): String = bridge.callAttr("get_flags").toString()

    fun setFlags(checkOnAdd: Boolean, autoStart: Boolean,
                 completeAction: String): String =
        bridge.callAttr("set_flags", checkOnAdd, autoStart, completeAction).toString()

    fun getRemoteUpload(): String = bridge.callAttr("get_remote_upload").toString()

    fun setRemoteUpload(enabled: Boolean): String =
        bridge.callAttr("set_remote_upload", enabled).toString()

    fun getAutomation(): String = bridge.callAttr("get_automation").toString()

    /**
     * The five values are positional; the two Booleans and the following String are easy to
     * misorder at a call site because named arguments are not enforced.
     */
    fun setAutomation(autoRetry: Boolean, autoRetryMax: Int,
                      scheduleEnabled: Boolean, scheduleTime: String,
                      routeByHost: Boolean): String =
        bridge.callAttr("set_automation", autoRetry, autoRetryMax,
                        scheduleEnabled, scheduleTime, routeByHost).toString()

    fun feedback(category: String, message: String, contact: String,
                 attachLog: Boolean = true): String =
        bridge.callAttr("feedback", category, message, contact, attachLog).toString()

    /**
     * removeDeviceId defaults to 0, and that 0 is still sent to Python as a third argument rather
     * than being left out.
     */
    fun sentinelLogin(username: String, password: String,
                      removeDeviceId: Int = 0): String =
        bridge.callAttr("sentinel_login", username, password, removeDeviceId).toString()

    fun getBwmode(): String = bridge.callAttr("get_bwmode").toString()

    fun setBwmode(mode: String): String =
        bridge.callAttr("set_bwmode", mode).toString()

    fun languages(): String = bridge.callAttr("languages").toString()

    fun setLanguage(code: String): String =
        bridge.callAttr("set_language", code).toString()

    fun trMany(stringsJson: String): String =
        bridge.callAttr("tr_many", stringsJson).toString()

    // ---- Torrents ----
    fun torrentList(page: Int): String =
        bridge.callAttr("torrent_list", page).toString()

    /**
     * Every argument has a default, so a call with neither a magnet nor a torrentB64 still reaches
     * Python, as two empty strings, an empty filesWantedJson and split 1.
     */
    fun torrentAdd(magnet: String = "", torrentB64: String = "",
                   filesWantedJson: String = "", split: Int = 1): String =
        bridge.callAttr("torrent_add", magnet, torrentB64,
                filesWantedJson, split).toString()

    fun torrentInspect(magnet: String): String =
        bridge.callAttr("torrent_inspect", magnet).toString()

    fun torrentInspectCancel(magnet: String): String =
        bridge.callAttr("torrent_inspect_cancel", magnet).toString()

    fun torrentParse(torrentB64: String): String =
        bridge.callAttr("torrent_parse", torrentB64).toString()

    fun torrentStatus(torrentId: String): String =
        bridge.callAttr("torrent_status", torrentId).toString()

    fun torrentLinks(torrentId: String): String =
        bridge.callAttr("torrent_links", torrentId).toString()

    /**
     * idsCsv and wanted apply to the whole list of ids in one call; wanted is sent as a Python
     * bool.
     */
    fun torrentSetWanted(torrentId: String, idsCsv: String, wanted: Boolean): String =
        bridge.callAttr("torrent_set_wanted", torrentId, idsCsv, wanted).toString()

    fun torrentRemove(idsCsv: String): String =
        bridge.callAttr("torrent_remove", idsCsv).toString()

    fun torrentDownload(torrentId: String): String =
        bridge.callAttr("torrent_download", torrentId).toString()

    // ---- Misc ----
    fun cleanup(): String = bridge.callAttr("cleanup").toString()
    fun diag(): String = bridge.callAttr("diag").toString()
    /**
     * The lazy module handle is not reset after this call, so any later call on this object goes
     * to the same module.
     */
    fun shutdown(): String = bridge.callAttr("shutdown").toString()
}
