package link.proleech.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * UI strings with English fallback.
 *
 * Every visible string goes through [t]; the current language lives in a
 * reactive [mutableStateOf] so switching languages re-renders composables
 * that read it.
 */
object Loc {
    /** Current language code. Reads inside a composable trigger recomposition. */
    var lang: String by mutableStateOf("en")

    /** English source -> translation. */
    var table: Map<String, String> by mutableStateOf(emptyMap())

    /** Canonical English keys. */
    val keys: List<String> = listOf(
        "Downloads", "Account", "History", "Devices", "Settings",
        "Paste one or many debrid links", "Add & download", "Clear", "Sort",
        "Import .txt", "Export .txt", "Start all", "Pause all", "Resume all",
        "Check all", "Search", "No downloads.", "Pause", "Resume", "Retry",
        "Copy", "Speed", "Unzip", "Open", "Remove", "Connect", "Refresh",
        "Log out", "Buy Premium", "Username", "API key", "Show", "Hide",
        "Direct", "CDN", "Original", "Download", "Delete", "No history.",
        "Connect in the Account tab first.", "Register this device", "Rename",
        "Rename device", "No devices.", "Engine", "Automation", "Theme", "Language",
        "Feedback", "Save settings", "Send feedback", "Cancel", "Set", "Extract",
        "Parallel downloads (1-10)", "Connections per file (1-16)",
        "Max speed KB/s (0=unlimited)", "Auto-retry max per task", "Start time HH:MM",
        "Per-task speed limit", "KB/s (0 = unlimited)", "Archive password",
        "Your message", "Open in browser", "Remove dead", "Check links", "Add valid",
        "Checking links…", "Remove from list", "Delete file too", "Remove download?",
        "Delete this item?", "Delete {n} item(s)?", "Hosts & limits", "Limit",
        "User-Agent", "Traffic resets in {time}", "Quit in {n}s",
        "All downloads finished", "Quit now", "System proxy",
        "Use device system proxy", "Share log", "Attach activity log to feedback",
        "Premium only", "Sort by", "{n} valid · {bad} invalid", "name",
        "used", "limit", "Remove device", "  Auto-retry failed/dead links",
        "Start", "Filter", "Category", "Contact email (optional)",
        "  Copy finished files to Downloads", "  Check link alive/dead on add",
        "  Auto-start added links", "  Quit app when all downloads finish",
        "  Scheduled start", "  Separate folder per host",
        "Type a message to enable Send — your activity log is attached automatically.",
        "Logged in: {user}", "Premium", "Free", "Used today: {used} · Left: {left}",
        "Expires: {date}", "Connecting…", "Logged out", "Login failed: {err}",
        "File not found", "Open failed: {err}", "Could not open the link.",
        "Add failed: {err}", "Added from share — tap Start to download",
        "Added {n} valid link(s)", "Added {n} link(s)",
        "Added 1000 link(s) (capped from {total})", "Cleared {n} task(s)",
        "Removed {n} dead link(s)", "Copied to clipboard", "Share failed",
        "Dead link checker", "Remove Dead Links", "all", "Downloading", "Completed", "Error", "Paused",
        "Queued", "Ready", "Dead",
        "{n} task(s) hidden by filter", "Extracted {n} file(s) → {dest}",
        "Extract failed: {err}", "Already extracting…", "Settings saved",
        "Feedback sent, thanks!", "No log yet", "Remove this device from the account?",
        "Remove THIS device? It re-binds automatically on the next launch, so this is harmless.",
        "Device registered", "Register failed: {err}", "(this device)",
        "Exported {n} link(s)", "Imported {n} link(s)", "Imported 1000 link(s) (capped from {total})",
        "Per-task speed: {speed}", "unlimited", "Proxy: {mode}", "system", "off",
        "Language: {code}", "Bandwidth: {mode}", "Bandwidth error: {err}",
        "Feedback failed: {err}", "Devices error: {err}", "History error: {err}",
        "Show all", "UTC clock: {time}", "Traffic by host:", "Down hosts: {hosts}",
        "Total traffic: {used} used · {left} left of {total} GB",
        "Last login: {when} · {ip}", "Bandwidth mode: {mode}", "Daily 100%",
        "Accumulate 75%", "locked until {date}", "Loading…",
        "Max devices: {max} · this device uid: {uid}…", "Page {page}/{total}",
        "(no name)", "Device #{id}", "Open with",
        "{total} task(s) · {active} active", "(connect in Account)",
        "Remote upload", "Re-host on the cloud first, then download",
        "Torrents",
        "Paste a magnet link or .torrent URL…", "Open .torrent file…",
        "Split", "Select files", "Add torrent", "Adding torrent…",
        "Enter a magnet link or .torrent URL.", "Torrent added — it will appear in the list shortly.",
        "Not a valid .torrent file.", "Loaded {name} · {n} file(s)",
        "Select all", "Select none",
        "Select at least one file, or choose Select all.",
        "Could not remove that torrent.",
        "Paste a magnet link first to pick files.",
        "Fetching torrent metadata… try again in a moment.",
        "Fetching torrent metadata… ({n}s)",
        "{n} file(s) selected.",
        "Couldn't fetch the file list (the torrent may have few seeders). Click OK to add all files, or load the .torrent file.",
        "No torrents yet.",
        "Could not load your torrents.",
        "Remove this torrent?",
        "Download to device",
        "This torrent isn't ready to download yet.",
        "Fetching download links…",
        "Sent {n} link(s) to the Downloads tab.",
        "Could not read the file.", "Could not write the file.", "dark", "light",
        "Delete error: {err}", "Reload", "No downloads yet.", "begot (cached)",
        "📁 Folder: {got}/{expected} file(s)", "📁 Folder: {got} file(s)",
        "Magnet link or .torrent URL", "Load .torrent file", "Pick files",
    )
}

/** Translate [en], falling back to the English key for any untranslated string. */
fun t(en: String): String = Loc.table[en] ?: en

/** [t] then substitute `{placeholder}` tokens. */
fun tf(en: String, vararg pairs: Pair<String, Any?>): String = pairs.fold(t(en)) { acc, (k, v) ->
    acc.replace("{$k}", v?.toString().orEmpty())
}
