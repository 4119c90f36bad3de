package link.proleech.android

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 2–4: connect and log out, account details, bandwidth mode. */
@RunWith(AndroidJUnit4::class)
class AccountJobsTest : AppTest() {

    @Test fun connectSavesCredentialsAndLogOutForgetsThem() {
        launch()
        connect(key = "wrongkey", expect = "Login failed")
        rule.onNodeWithText("API key").performTextReplacement(ServiceStandIn.KEY)
        click("Connect")
        waitText("Logged in: demo", substring = true)
        assertEquals("demo", prefs.getString("u", null))
        assertEquals("demokey", prefs.getString("k", null))
        click("Log out")
        waitText("Logged out")
        assertNull(prefs.getString("u", null))
    }
}
