/*
 * Builds the app's single screen. HomeScreenState holds every value, and LaunchedEffects start the
 * background work: the reconnect with saved credentials, the account refresh, task polling, the
 * clock, the quit countdown, share handling and saving the tab. Three activity-result launchers
 * send link import, task export and torrent picking into coroutines. Below a scrollable tab row
 * and a status line, the selected tab index chooses which tab composable fills the rest.
 */
package link.proleech.android

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import link.proleech.android.ui.DevicesTab
import link.proleech.android.ui.HistoryTab
import link.proleech.android.ui.TorrentsTab
import link.proleech.android.ui.t

/** The app's one screen: starts the loops and shows the six tabs; the tab index is kept in prefs. */
@Composable
fun HomeScreen(downloadRoot: String, sharedUrl: String?, themeMode: String, onThemeModeChange: (String) -> Unit) {
    val ctx = LocalContext.current
    // The "proleech" preferences file is opened once and passed to every helper that reads or
    // saves settings.
    val prefs = remember { ctx.getSharedPreferences("proleech", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // Built once from prefs and shared by every tab and effect, so all of them work on the same
    // state holders.
    val s = remember { HomeScreenState(prefs) }

    // Saved credentials reconnect at start.
    LaunchedEffect(Unit) {
        homeScreenConnectAction(s.username, s.apiKey, prefs, scope, s.account, downloadRoot, s.connected, s.maxConcStr, s.connsStr, s.speedKbsStr, s.autoRetry, s.autoRetryMaxStr, s.scheduleEnabled, s.scheduleTime, s.routeByHost, s.currentLang, s.langs, s.hostsUsed, s.usedBytes, s.leftBytes, s.totalBytes, s.lastLogin, s.lastIp, s.lastUa, s.isPremium, s.hostLimits, s.useProxy, s.remoteUpload, s.hostsCount, s.supportedHosts, s.downHosts, s.checkOnAdd, s.autoStart, s.completeQuit, s.bwmode, s.bwLockedUntil)
    }
    // The 90 s account refresh runs while connected; it ends when connected turns false.
    LaunchedEffect(s.connected.value) {
        // Because the key is connected.value, each change of it cancels the running call and
        // starts a new one.
        homeScreenConnectionLoop(ctx, s.connected, s.maxConcStr, s.connsStr, s.speedKbsStr, s.autoRetry, s.autoRetryMaxStr, s.scheduleEnabled, s.scheduleTime, s.routeByHost, s.currentLang, s.langs, s.hostsUsed, s.usedBytes, s.leftBytes, s.totalBytes, s.lastLogin, s.lastIp, s.lastUa, s.isPremium, s.hostLimits, s.useProxy, s.remoteUpload, s.hostsCount, s.supportedHosts, s.downHosts, s.checkOnAdd, s.autoStart, s.completeQuit, s.bwmode, s.bwLockedUntil)
    }
    // Polling and the clock are keyed on Unit, so each starts once and runs until the screen
    // leaves composition.
    LaunchedEffect(Unit) { pollTasks(ctx, scope, s.tasks, s.publish, s.note, s.sawPending, s.completedAtArm, s.quitCountdown, s.completeQuit) }
    LaunchedEffect(Unit) { homeScreenClockLoop(ctx, s.nowUtc, s.nowMs, s.resetIn) }
    LaunchedEffect(s.quitCountdown.value) { runQuitCountdown(ctx, s.quitCountdown, s.tasks) }
    // Keyed on both the shared link and connected, so it runs again when either changes, for
    // example when a login completes after a share arrived.
    LaunchedEffect(sharedUrl, s.connected.value) { homeScreenShareHandler(sharedUrl, ctx, s.connected, s.lastShareHandled, s.note, s.tab) }
    // Runs on each tab change, storing the index for the next start.
    LaunchedEffect(s.tab.value) { saveTab(prefs, s.tab) }

    // A null uri, as from a cancelled picker, does nothing; otherwise the work runs in the
    // screen's scope.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { homeScreenImportLinks(ctx, uri, s.note) }
    }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) scope.launch { homeScreenExport(ctx, uri, s.tasks, s.note) }
    }
    val torrentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { loadTorrentFile(ctx, uri, s.note, s.torrentB64, s.torrentName, s.torrentFiles) }
    }

    Column(Modifier.fillMaxSize()) {
        // The titles are translated at draw time, and their order fixes the indexes the when below
        // uses: 0 is Downloads and 5 is Settings.
        val titles = listOf("Downloads", "Torrents", "History", "Devices", "Account", "Settings")
        ScrollableTabRow(selectedTabIndex = s.tab.value) {
            titles.forEachIndexed { i, title ->
                Tab(selected = s.tab.value == i, onClick = { s.tab.value = i }, text = { Text(t(title)) })
            }
        }
        HomeScreenStatusLine(s)
        val onNote: (String) -> Unit = { s.note.value = it }
        // weight(1f) gives the tab body the height left after the tab row and the status line.
        Column(Modifier.weight(1f)) {
            // Index 5, and any other index not listed, falls to Settings.
            when (s.tab.value) {
                0 -> HomeScreenDownloadsTab(s, scope, importLauncher, exportLauncher)
                // Clearing the torrent resets its base64 data, name and file list together.
                1 -> TorrentsTab(
                    s.connected.value, s.torrentB64.value, s.torrentName.value, s.torrentFiles.value,
                    onPickTorrent = { torrentLauncher.launch("*/*") },
                    onClearTorrent = {
                        setTorrentB64(s.torrentB64, ""); setTorrentName(s.torrentName, ""); setTorrentFiles(s.torrentFiles, emptyList())
                    },
                    onSwitchToDownloads = { s.tab.value = 0 },
                    onNote = onNote,
                )
                // Downloads started from History pass false, so they never use remote upload.
                2 -> HistoryTab(
                    s.connected.value,
                    onCopy = { homeScreenCopy(ctx, s.note, it) },
                    onDownload = { scope.launch { startDownload(ctx, it, false, s.note) } },
                    onOpen = { homeScreenOpenUrl(ctx, s.note, it) },
                    onNote = onNote,
                )
                3 -> DevicesTab(s.connected.value, onNote)
                4 -> HomeScreenAccountTab(s, scope, prefs, downloadRoot)
                else -> HomeScreenSettingsTab(s, scope, prefs, themeMode, onThemeModeChange)
            }
        }
    }
}
