/*
 * Draws the settings column, with every field bound straight to HomeScreenState. Edits stay in
 * memory until Save settings launches saveSettings, which parses and clamps the numbers, sends
 * everything to the engine in five calls and puts the first failure in s.note. The publish flag is
 * also written to prefs on every toggle. The theme choice goes up through onThemeModeChange rather
 * than state. The language dropdown keeps its open flag in s.langMenuOpen, and the feedback and
 * log controls come from HomeScreenFeedback.
 */
package link.proleech.android

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import link.proleech.android.ui.t
import org.json.JSONObject

/** Engine, automation and flags with Save settings; then theme, language, feedback and Share log. */
@Composable
internal fun HomeScreenSettingsTab(
    s: HomeScreenState,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    themeMode: String,
    onThemeModeChange: (String) -> Unit,
) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(t("Engine"))
        // Number fields hold raw strings. The ranges in the labels are applied only when saving,
        // so "0" or "abc" can stay in a field.
        NumberField(s.maxConcStr, "Parallel downloads (1-10)")
        NumberField(s.connsStr, "Connections per file (1-16)")
        NumberField(s.speedKbsStr, "Max speed KB/s (0=unlimited)")
        Text(t("Automation"))
        CheckRow(s.autoRetry, "  Auto-retry failed/dead links")
        NumberField(s.autoRetryMaxStr, "Auto-retry max per task")
        CheckRow(s.scheduleEnabled, "  Scheduled start")
        // The time is sent as typed, only trimmed. Nothing here checks the HH:MM form.
        OutlinedTextField(s.scheduleTime.value, { s.scheduleTime.value = it }, singleLine = true, label = { Text(t("Start time HH:MM")) })
        CheckRow(s.routeByHost, "  Separate folder per host")
        CheckRow(s.checkOnAdd, "  Check link alive/dead on add")
        CheckRow(s.autoStart, "  Auto-start added links")
        CheckRow(s.completeQuit, "  Quit app when all downloads finish")
        // Kept in prefs at once: DownloadService reads "publish" from there.
        CheckRow(s.publish, "  Copy finished files to Downloads") { prefs.edit().putBoolean("publish", it).apply() }
        Text(t("System proxy"))
        CheckRow(s.useProxy, "Use device system proxy")
        Text(t("Remote upload"))
        CheckRow(s.remoteUpload, "Re-host on the cloud first, then download")
        // saveSettings moves its engine calls to the IO dispatcher itself, so launching it on this
        // scope is enough.
        Button(onClick = { scope.launch { saveSettings(s) } }) { Text(t("Save settings")) }

        Text(t("Theme"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The raw key, not its shown label, is what goes to onThemeModeChange.
            listOf("system", "dark", "light").forEach { m ->
                Row(Modifier.selectable(themeMode == m) { onThemeModeChange(m) }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = themeMode == m, onClick = null)
                    Text(t(m))
                }
            }
        }
        Text(t("Language"))
        Box {
            // The button shows the current language. Opening sets langMenuOpen, and a dismiss
            // clears it.
            OutlinedButton(onClick = { s.langMenuOpen.value = true }) { Text(s.currentLang.value) }
            DropdownMenu(expanded = s.langMenuOpen.value, onDismissRequest = { s.langMenuOpen.value = false }) {
                LanguageMenuContent(s.langs, scope, prefs, s.langMenuOpen, s.currentLang, s.note)
            }
        }
        HomeScreenFeedback(s, scope)
    }
}

/** Sends every setting to the engine; the numbers are clamped to the ranges their labels name. */
private suspend fun saveSettings(s: HomeScreenState) {
    // Worked cases: "25" becomes 10, "0" becomes 1, and "" or "x" becomes 3, because a null from
    // toIntOrNull skips the clamp. The fallbacks match the state's starting strings.
    val maxConc = s.maxConcStr.value.toIntOrNull()?.coerceIn(1, 10) ?: 3
    val conns = s.connsStr.value.toIntOrNull()?.coerceIn(1, 16) ?: 4
    // Speed and retry max have only a lower bound: "-5" becomes 0, and "99999" is kept.
    val speed = s.speedKbsStr.value.toIntOrNull()?.coerceAtLeast(0) ?: 0
    val retryMax = s.autoRetryMaxStr.value.toIntOrNull()?.coerceAtLeast(0) ?: 3
    // The five calls run in order in one IO block. If one throws, the calls before it have already
    // run, but their replies are dropped and a single error JSON takes the list's place, so the
    // note shows the exception message.
    val replies = try {
        withContext(Dispatchers.IO) {
            listOf(
                PyEngine.setSettings(maxConc, conns, speed),
                PyEngine.setAutomation(s.autoRetry.value, retryMax, s.scheduleEnabled.value, s.scheduleTime.value.trim(), s.routeByHost.value),
                PyEngine.setFlags(s.checkOnAdd.value, s.autoStart.value, if (s.completeQuit.value) "quit" else "none"),
                PyEngine.setProxy(s.useProxy.value),
                PyEngine.setRemoteUpload(s.remoteUpload.value),
            )
        }
    } catch (e: Exception) { listOf(JSONObject().put("error", e.message.orEmpty()).toString()) }
    // The first reply that is not ok is shown (setting_error first, as BandwidthModeButtons does).
    val bad = replies.map { try { JSONObject(it) } catch (_: Exception) { JSONObject() } }.firstOrNull { !it.optBoolean("ok") }
    // bad is the first reply that does not parse or lacks ok=true. For
    // [{"ok":true},{"ok":false,"error":"x"}] the note is "x", and setting_error wins over error
    // when both are set. If both are blank the note is blank, and HomeScreenStatusLine shows
    // nothing.
    s.note.value = bad?.let { it.optString("setting_error").ifBlank { it.optString("error") } } ?: t("Settings saved")
}

/**
 * The number keyboard is only an input hint, so typed text is not filtered.
 */
@Composable
private fun NumberField(state: MutableState<String>, label: String) {
    OutlinedTextField(
        state.value, { state.value = it }, singleLine = true, label = { Text(t(label)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

@Composable
private fun CheckRow(state: MutableState<Boolean>, label: String, onChange: (Boolean) -> Unit = {}) {
    // The whole row toggles. The state is set first and onChange runs after it, which is how
    // publish reaches prefs.
    Row(Modifier.toggleable(state.value) { state.value = it; onChange(it) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(state.value, null)
        Text(t(label))
    }
}
