package link.proleech.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule

/**
 * Base of the screen tests: the app as it runs here (MainActivity → HomeScreen → PyEngine → the
 * Chaquopy stand-in → proleech_bridge → the service's stand-in on 127.0.0.1). A test sets up
 * prefs or an intent, then [launch]es the activity, and drives the screen through [rule].
 */
abstract class AppTest {
    companion object {
        @BeforeClass @JvmStatic fun service() = ServiceStandIn.start()
    }

    @get:Rule val rule = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("proleech", Context.MODE_PRIVATE)

    /** Starts MainActivity; with [loggedIn] the saved demo credentials reconnect at start. */
    fun launch(intent: Intent? = null, loggedIn: Boolean = false) {
        // A new process starts in English; Loc is a global that outlives a test here.
        link.proleech.android.ui.Loc.table = emptyMap(); link.proleech.android.ui.Loc.lang = "en"
        // Robolectric has no ANDROID_ID; a device always has one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        if (loggedIn) prefs.edit().putString("u", ServiceStandIn.USER).putString("k", ServiceStandIn.KEY).commit()
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        if (loggedIn) { tab("Account"); waitText("Log out") }
    }

    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    fun tab(name: String) { rule.onNodeWithText(name).performScrollTo().performClick() }

    fun click(text: String, substring: Boolean = false) {
        rule.onNodeWithText(text, substring).performScrollTo().performClick()
    }

    fun type(label: String, text: String) { rule.onNodeWithText(label).performTextInput(text) }

    /** Waits (the engine works on its own threads) until [text] shows, and returns its node. */
    fun waitText(text: String, substring: Boolean = false, ms: Long = 30_000): SemanticsNodeInteraction {
        try {
            rule.waitUntil(ms) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("'$text' did not show; the screen:\n" + rule.onAllNodes(hasText("", true)).fetchSemanticsNodes()
                .joinToString("\n") { it.config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty() }, e)
        }
        return rule.onNodeWithText(text, substring)
    }

    /** Connects from the Account tab with the demo account, as a user would. */
    fun connect(user: String = ServiceStandIn.USER, key: String = ServiceStandIn.KEY, expect: String = "Log out") {
        tab("Account")
        type("Username", user)
        type("API key", key)
        click("Connect")
        waitText(expect, substring = true)
    }

    /** A link to a file of the service's file host. */
    fun link(name: String) = ServiceStandIn.baseUrl + "/files/" + name
}
