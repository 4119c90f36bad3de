/*
 * Lays out the Account tab: the credential fields and the connect row on top, then the account
 * summary, the details only while connected, and the UTC clock and reset countdown. The details
 * composable turns byte counts into GB, maps bandwidth mode codes to labels, and lists per-host
 * traffic chips, host limits, and the supported and down hosts. The bandwidth buttons inside it
 * write back into the same state the tab reads.
 */
package link.proleech.android

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import link.proleech.android.ui.t
import link.proleech.android.ui.tf

/** Credentials with connect / log out / get premium, then the account details once connected. */
@Composable
internal fun HomeScreenAccountTab(s: HomeScreenState, scope: CoroutineScope, prefs: SharedPreferences, extDir: String) {
    val ctx = LocalContext.current
    // The connect row object is built once per scope, prefs and context; it holds the state
    // holders themselves, so it still sees current values after recompositions.
    val connectRow = remember(scope, prefs, ctx) {
        HomeScreenConnectButtons(scope, extDir, prefs, ctx, s.account, s.username, s.apiKey, s.connected, s.maxConcStr, s.connsStr, s.speedKbsStr, s.autoRetry, s.autoRetryMaxStr, s.scheduleEnabled, s.scheduleTime, s.routeByHost, s.currentLang, s.langs, s.hostsUsed, s.usedBytes, s.leftBytes, s.totalBytes, s.lastLogin, s.lastIp, s.lastUa, s.isPremium, s.hostLimits, s.useProxy, s.remoteUpload, s.hostsCount, s.supportedHosts, s.downHosts, s.checkOnAdd, s.autoStart, s.completeQuit, s.bwmode, s.bwLockedUntil, s.note)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(s.username.value, { s.username.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(t("Username")) })
        // The key is masked while showKey is false; the trailing HideShowButton gets the same
        // state.
        OutlinedTextField(
            s.apiKey.value, { s.apiKey.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(t("API key")) },
            visualTransformation = if (s.showKey.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { HideShowButton(s.showKey) },
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { connectRow(this) }
        // A blank account text, as before any connect, shows nothing.
        if (s.account.value.isNotBlank()) Text(s.account.value)
        if (s.connected.value) HomeScreenAccountDetails(s, scope)
        Text(tf("UTC clock: {time}", "time" to s.nowUtc.value))
        Text(tf("Traffic resets in {time}", "time" to s.resetIn.value))
    }
}

/** Traffic, last login, bandwidth mode, hosts used (favicon chips), host limits, supported and down hosts. */
@Composable
private fun HomeScreenAccountDetails(s: HomeScreenState, scope: CoroutineScope) {
    // Bytes to GB with two decimals in the default locale, dividing by 1024³ = 1073741824; for
    // example 1610612736 bytes gives 1.50.
    fun gb(b: Long) = "%.2f".format(b / 1073741824.0)
    Text(tf("Total traffic: {used} used · {left} left of {total} GB", "used" to gb(s.usedBytes.value), "left" to gb(s.leftBytes.value), "total" to gb(s.totalBytes.value)))
    Text(tf("Last login: {when} · {ip}", "when" to s.lastLogin.value, "ip" to s.lastIp.value))
    if (s.lastUa.value.isNotBlank()) Text(t("User-Agent") + ": " + s.lastUa.value)
    // The two known codes get translated labels; any other code is shown raw.
    val mode = when (s.bwmode.value) { "daily" -> t("Daily 100%"); "two_days_75" -> t("Accumulate 75%"); else -> s.bwmode.value }
    // The lock note is appended only when a lock date is present.
    Text(tf("Bandwidth mode: {mode}", "mode" to mode) +
        if (s.bwLockedUntil.value.isNotBlank()) " · " + tf("locked until {date}", "date" to s.bwLockedUntil.value) else "")
    // Free accounts see this notice above bandwidth buttons that stay disabled for them.
    if (!s.isPremium.value) Text(t("Premium only"))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { BandwidthModeButtons(scope, s.connected, s.isPremium, s.bwmode, s.note) }
    if (s.hostsUsed.value.isNotEmpty()) {
        Text(t("Traffic by host:"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { s.hostsUsed.value.forEach { HostChip(it) } }
    }
    // hostsCount is shown as given, not counted from hostLimits.
    Text(t("Hosts & limits") + " (" + s.hostsCount.value + ")")
    s.hostLimits.value.forEach {
        // Each limit row reads host, used and limit as strings; a missing field shows as empty.
        Text(it.optString("host") + " — " + t("used") + ": " + it.optString("used") + " · " + t("limit") + ": " + it.optString("limit"))
    }
    if (s.supportedHosts.value.isNotEmpty()) Text(s.supportedHosts.value.joinToString(", "))
    if (s.downHosts.value.isNotEmpty()) Text(tf("Down hosts: {hosts}", "hosts" to s.downHosts.value.joinToString(", ")))
}
