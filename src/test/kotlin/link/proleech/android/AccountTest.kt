/*
 * UI tests for the Account tab. Each test starts the app through the AppTest helpers, drives it by
 * visible text and checks the resulting screen text and saved preferences.
 */
package link.proleech.android

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Connect and log out (and at start), account details, bandwidth mode. */
@RunWith(AndroidJUnit4::class)
class AccountTest : AppTest() {

    /**
     * A wrong key must first show "Login failed". The right key then logs in and stores the user
     * and key in prefs, and logging out removes the stored user.
     */
    @Test fun connectSavesCredentialsAndLogOutForgetsThem() {
        launch()
        connect(key = "wrongkey", expect = "Login failed")
        rule.onNodeWithText("API key").performTextReplacement(ServiceStandIn.KEY)
        click("Connect")
        waitText("Logged in: demo", substring = true)
        waitText("Log out")
        assertEquals("demo", prefs.getString("u", null))
        assertEquals("demokey", prefs.getString("k", null))
        click("Log out")
        waitText("Logged out")
        assertNull(prefs.getString("u", null))
    }

    /**
     * Saved blank credentials must not start a connection at launch, so neither a failure nor
     * "Connecting…" may appear.
     */
    @Test fun blankCredentialsAreNotUsedAtStart() {
        prefs.edit().putString("u", "").putString("k", "").commit()   // as a blank Connect leaves them
        launch()
        tab("Account")
        rule.waitForIdle()
        rule.onAllNodes(hasText("Login failed", true) or hasText("Connecting…")).assertCountEquals(0)
    }

    /**
     * A 50,000-byte file is added as a download so that traffic is counted. After a refresh, every
     * account detail row must then appear.
     */
    @Test fun accountShowsTrafficLoginHostsAndClock() {
        java.io.File(ServiceStandIn.files, "account-a.bin").writeBytes(ByteArray(50_000))
        launch(loggedIn = true)
        tab("Downloads")
        type("Paste one or many debrid links", link("account-a.bin"))
        click("Add & download")
        waitText("Added 1 link(s)")   // unlocked: the traffic is counted
        tab("Account")
        click("Refresh")
        waitText("Traffic by host:")
        waitText("127.0.0.1 · ", substring = true)
        for (t in listOf("Total traffic: ", "Last login: ", "User-Agent: ", "Down hosts: down.example", "UTC clock: ", "Traffic resets in "))
            waitText(t, substring = true)
        waitText("127.0.0.1 — used: ", substring = true)
    }

    /**
     * Once a mode is chosen it is locked, so a second change reports the lock. A free account sees
     * "Premium only" with the mode button disabled.
     */
    @Test fun bandwidthModeForPremiumOnly() {
        launch(loggedIn = true)
        click("Accumulate 75%")
        waitText("Bandwidth: Accumulate 75%")
        click("Refresh")
        waitText("Bandwidth mode: Accumulate 75% · locked until ", substring = true)
        click("Daily 100%")
        waitText("Bandwidth error: bandwidth mode locked until ", substring = true)
        click("Log out")
        rule.onNodeWithText("API key").performTextReplacement("freekey")
        rule.onNodeWithText("Username").performTextReplacement("free")
        click("Connect")
        waitText("Premium only")
        rule.onNodeWithText("Accumulate 75%").assertIsNotEnabled()
    }
}
