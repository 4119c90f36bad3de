/*
 * Four Robolectric tests drive the Settings tab through the Compose rule and the AppTest helpers,
 * then check the results outside the UI. They look at the saved preferences, at the settings and
 * automation JSON read back from PyEngine, and at the chooser intent that Share log starts. Every
 * test calls launch first, and the language and feedback tests launch logged in.
 */
package link.proleech.android

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import link.proleech.android.download.PyEngine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Tab and theme kept, settings, language, feedback and Share log. */
@RunWith(AndroidJUnit4::class)
class SettingsTest : AppTest() {

    @Test fun tabAndThemeAreRememberedAcrossStarts() {
        launch()
        tab("Settings")
        click("dark")
        tab("History")
        rule.waitForIdle()
        // The prefs are read only after the scenario is closed, so the check covers what was
        // stored by the time the activity ended. The second launch then checks that History comes
        // back selected.
        scenario.close()
        assertEquals("dark", prefs.getString("themeMode", null))
        launch()
        rule.onNodeWithText("History").assertIsSelected()
        assertEquals(2, prefs.getInt("tab", -1))
    }

    @Test fun savedSettingsReachTheEngine() {
        launch()
        tab("Settings")
        rule.onNodeWithText("Parallel downloads (1-10)").performTextReplacement("5")
        rule.onNodeWithText("Connections per file (1-16)").performTextReplacement("8")
        rule.onNodeWithText("Max speed KB/s (0=unlimited)").performTextReplacement("300")
        click("  Auto-retry failed/dead links")
        click("  Scheduled start")
        // 25:00 has the HH:MM form but an hour out of range, and saving must still refuse it with
        // the error. Only then is 06:30 entered, and that one is accepted.
        rule.onNodeWithText("Start time HH:MM").performTextReplacement("25:00")
        click("Save settings")
        waitText("start time must be HH:MM")
        rule.onNodeWithText("Start time HH:MM").performTextReplacement("06:30")
        click("Save settings")
        waitText("Settings saved")
        val s = JSONObject(PyEngine.getSettings())
        // The three fields reach the engine as max_concurrent 5, conns 8 and speed_kbs 300.
        assertEquals(listOf(5, 8, 300), listOf(s.getInt("max_concurrent"), s.getInt("conns"), s.getInt("speed_kbs")))
        val a = JSONObject(PyEngine.getAutomation())
        assertTrue(a.getBoolean("auto_retry") && a.getBoolean("schedule_enabled"))
        assertEquals("06:30", a.getString("schedule_time"))
    }

    @Test fun choosingALanguageTranslatesTheUi() {
        launch(loggedIn = true)
        tab("Settings")
        click("en")
        waitText("Deutsch (de)")   // the menu lists the languages the connect loaded
        click("Deutsch (de)")
        waitText("Language: de")
        waitText("Einstellungen")
        waitText("Konto")
        assertEquals("de", prefs.getString("lang", null))
    }

    @Test fun feedbackIsSentAndTheLogShared() {
        launch(loggedIn = true)
        tab("Settings")
        rule.onNodeWithText("Send feedback").assertExists()
        rule.onNodeWithText("Type a message to enable Send", substring = true).assertExists()
        type("Category", "bug")
        type("Your message", "The list is slow")
        click("Send feedback")
        waitText("Feedback sent, thanks!")
        click("Share log")
        var chooser: Intent? = null
        rule.waitUntil(10_000) {
            // Each nextStartedActivity call takes one started intent and gives null when none is
            // left, which ends the sequence. Intents other than the chooser are taken and dropped,
            // and the check repeats for up to 10 seconds.
            chooser = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        val shared = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The log is the text of the intent inside the chooser, and it must already hold the
        // feedback just sent.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("feedback sent"))
    }
}
