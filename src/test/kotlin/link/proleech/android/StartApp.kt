package link.proleech.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The README's start: ProLeechApp and MainActivity under Robolectric, the engine in the Chaquopy
 * stand-in, the service's stand-in on 127.0.0.1. Connects with the demo account and prints what
 * each tab of HomeScreen shows. Not a test (surefire skips it unless asked with -Dtest=StartApp).
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    companion object {
        @BeforeClass @JvmStatic fun service() = ServiceStandIn.start()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun show(tab: String) {
        rule.onNodeWithText(tab).performScrollTo().performClick()
        rule.waitForIdle()
        println("===== $tab =====\n" + rule.onRoot(useUnmergedTree = true).printToString(maxDepth = 40))
    }

    @Test fun start() {
        println("===== started =====\n" + rule.onRoot(useUnmergedTree = true).printToString(maxDepth = 40))
        rule.onNodeWithText("Account").performScrollTo().performClick()
        rule.onNodeWithText("Username").performTextInput(ServiceStandIn.USER)
        rule.onNodeWithText("API key").performTextInput(ServiceStandIn.KEY)
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Log out")).fetchSemanticsNodes().isNotEmpty() }
        for (tab in listOf("Account", "Downloads", "Torrents", "History", "Devices", "Settings")) show(tab)
    }
}
