/*
 * Hosts the Compose UI. On creation it points the engine at the app's files directory, gives it a
 * keystore secret store and the device ID, and asks for the notification or legacy storage
 * permission depending on API level. It then renders HomeScreen with a download root, any shared
 * text URL and a persisted theme choice. Later share intents write to the same observable state,
 * so the screen recomposes with the new URL.
 */
package link.proleech.android

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import link.proleech.android.download.PyEngine
import link.proleech.android.security.KeystoreSecretBackend
import link.proleech.android.ui.theme.ProLeechTheme

class MainActivity : ComponentActivity() {

    private val sharedUrlState = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The Python engine is started by ProLeechApp.onCreate().
        PyEngine.configure(filesDir.absolutePath)

        // Wire the Android Keystore-backed secret store and the device's
        // ANDROID_ID into the engine.
        try {
            PyEngine.setSecretBackend(KeystoreSecretBackend())
            // A null ANDROID_ID is passed on as an empty string, and an exception from either call
            // skips the rest of this block.
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            PyEngine.setAndroidId(androidId)
        } catch (e: Exception) {
            // Best effort; failures here are ignored.
        }

        // Android 13+ requires a runtime grant for posting notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }

        // API 28 and below need the legacy external-storage write permission.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
            }
        }

        // Holds a URL only when a plain-text share intent launched the activity, and null
        // otherwise.
        sharedUrlState.value = extractShared(intent)

        // Falls back to internal storage when getExternalFilesDir returns null because external
        // storage is unavailable.
        val downloadRoot =
            getExternalFilesDir(null)?.absolutePath ?: filesDir.absolutePath
        val prefs = getSharedPreferences("proleech", Context.MODE_PRIVATE)

        setContent {
            // themeMode: "system" | "dark" | "light" — persisted; "system" follows
            // the OS until the user chooses otherwise.
            val themeMode = remember {
                mutableStateOf(prefs.getString("themeMode", "system") ?: "system")
            }
            // Any stored value other than dark or light, including system, follows the OS setting.
            val darkTheme = when (themeMode.value) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            ProLeechTheme(darkTheme = darkTheme) {
                Surface(Modifier.fillMaxSize()) {
                    HomeScreen(
                        downloadRoot = downloadRoot,
                        sharedUrl = sharedUrlState.value,
                        themeMode = themeMode.value,
                        onThemeModeChange = { m ->
                            themeMode.value = m
                            prefs.edit().putString("themeMode", m).apply()
                        },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return this newest intent rather than the one that created the activity.
        setIntent(intent)
        val url = extractShared(intent)
        // A blank or non-share intent keeps the previously shared URL instead of clearing it.
        if (!url.isNullOrBlank()) sharedUrlState.value = url
    }

    private fun extractShared(i: Intent?): String? {
        if (i?.action == Intent.ACTION_SEND && i.type == "text/plain") {
            // Prefers the String extra and falls back to a CharSequence extra converted to text,
            // returning null if neither is present.
            return i.getStringExtra(Intent.EXTRA_TEXT) ?: i.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        }
        return null
    }
}
