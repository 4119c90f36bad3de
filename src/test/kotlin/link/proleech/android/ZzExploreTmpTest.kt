package link.proleech.android

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ZzExploreTmpTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    fun dump(tag: String) { println("=== $tag"); println(rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().map { n -> n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.joinToString("|") }.joinToString("\n")) }

    fun waitText(s: String, ms: Long = 20000) {
        rule.waitUntil(ms) { rule.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun explore() {
        rule.onNodeWithText("Account").performScrollTo().performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("demo")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("demokey")
        dump("pre"); rule.onNodeWithText("Connect").performClick()
        try { waitText("Log out") } finally { dump("account") }
        waitText("Total traffic")
        dump("account2")
        rule.onNodeWithText("Devices").performScrollTo().performClick()
        rule.waitForIdle(); Thread.sleep(1500); rule.waitForIdle()
        dump("devices")
        rule.onNodeWithText("Register this device").performClick()
        rule.waitForIdle(); Thread.sleep(1500); rule.waitForIdle()
        dump("devices2")
        rule.onNodeWithText("Downloads").performScrollTo().performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("${System.getenv("PROLEECH_BASE_URL")}/files/a.zip")
        rule.onNodeWithText("Check links").performClick()
        try { waitText("valid ·") } finally { dump("check") }
        rule.onNodeWithText("Add valid").performClick()
        try { waitText("Completed", 30000) } finally { dump("dl") }
        rule.onNodeWithText("Settings").performScrollTo().performClick()
        rule.onNodeWithText("Save settings").performScrollTo().performClick()
        waitText("Settings saved")
        dump("settings")
    }
}
