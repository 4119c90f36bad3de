package link.proleech.android

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** HomeScreen shows its six tabs; each one opens and shows one of its controls. */
@RunWith(AndroidJUnit4::class)
class HomeScreenTabsTest {
    companion object {
        // The engine's child process is shared by the tests of this JVM: it must see the service.
        @BeforeClass @JvmStatic fun service() = ServiceStandIn.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun eachTabOpensWithItsControls() {
        val tabs = listOf(
            "Downloads" to "Add & download",
            "Torrents" to "Connect in the Account tab first.",
            "History" to "Connect in the Account tab first.",
            "Devices" to "Connect in the Account tab first.",
            "Account" to "Connect",
            "Settings" to "Save settings",
        )
        for ((tab, control) in tabs) {
            // The tab row scrolls: on a narrow screen a tab is brought into view before the click.
            rule.onNodeWithText(tab).performScrollTo().performClick()
            rule.onNodeWithText(tab).assertIsSelected()
            rule.onNodeWithText(control).assertExists()
        }
    }
}
