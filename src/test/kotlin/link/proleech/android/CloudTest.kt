/*
 * Drives the History, Torrents and Devices tabs of a logged-in app against ServiceStandIn, and
 * checks the device token kept in device.json. Each test writes the files it needs into
 * ServiceStandIn.files, launches with the saved demo credentials and then works the screen. The
 * private helpers do that work: they find a button inside a dialog, click the nth match, wait for
 * text to vanish, answer the file picker and scroll a list to a row. They poll with waitUntil
 * because the engine answers on its own threads. ServiceStandIn starts once per JVM, so all tests
 * share one file host and account, and the file names here carry a cloud- prefix.
 */
package link.proleech.android

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import link.proleech.android.download.PyEngine
import link.proleech.android.security.KeystoreSecretBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** History, torrents, devices, and the secret store and device id. */
@RunWith(AndroidJUnit4::class)
class CloudTest : AppTest() {

    /**
     * Matches [text] only under a dialog, so a dialog's Delete, Remove or Cancel is told apart
     * from a list button with the same label.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /** Clicks the [i]th node showing [text], scrolled into view where it sits in a list. */
    private fun nth(text: String, i: Int) = rule.onAllNodesWithText(text)[i].also { runCatching { it.performScrollTo() } }.performClick()
    /**
     * Waits up to 20 s until no node holds [text], even as a substring; a timeout throws
     * ComposeTimeoutException without the screen dump that waitText gives.
     */
    private fun gone(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, true)).fetchSemanticsNodes().isEmpty() }
    /**
     * No real picker runs under Robolectric. After the click, the started-for-result requests are
     * drained until the ACTION_GET_CONTENT one, which is answered with RESULT_OK and a file: Uri
     * of [file].
     */
    private fun pick(file: File) {
        click("Load .torrent file")
        scenario.onActivity { a ->
            val req = generateSequence { shadowOf(a).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** Scrolls the tab's list to the row named [name], waiting for a load or poll to bring it. */
    private fun row(name: String) = rule.waitUntil(20_000) {
        // performScrollToNode throws while the list has no such row yet; runCatching turns that
        // into false, so waitUntil polls again.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name)) }.isSuccess
    }

    /**
     * Unlocking 21 links and removing their tasks leaves 21 history entries and no downloads. With
     * 20 per page, cloud-h20 leads page one and cloud-h0 shows only after Next.
     */
    @Test fun historyPagesCopiesOpensDeletesAndDownloads() {
        val names = (0..20).map { "cloud-h$it.txt" }
        names.forEach { File(ServiceStandIn.files, it).writeText(it) }
        launch(loggedIn = true)
        // 21 unlocks (a page holds 20), their tasks removed again.
        names.forEach { PyEngine.remove(JSONObject(PyEngine.addLink(link(it))).getString("id"), false) }
        tab("History")
        waitText("cloud-h20.txt")
        nth("Next ›", 0); waitText("cloud-h0.txt"); nth("‹ Prev", 0); waitText("cloud-h20.txt")
        nth("Copy", 0); waitText("Copied to clipboard")
        // The clipboard holds the original file-host link, while Open below uses a /dl/ address.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(link("cloud-h20.txt"), clip)
        nth("Open", 0)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString!!.matches(Regex(".*/dl/.+/cloud-h20.txt")))
        // Ticks the first two rows, cloud-h20 and cloud-h19, so the bulk button reads Delete 2;
        // both must be gone after the confirmed delete.
        rule.onAllNodes(isToggleable())[0].performClick(); rule.onAllNodes(isToggleable())[1].performClick()
        // Cancel must leave the rows in place; only the second attempt confirms the delete.
        nth("Delete 2", 0); inDialog("Cancel").performClick(); waitText("cloud-h20.txt")
        nth("Delete 2", 0); waitText("Delete 2 item(s)?"); inDialog("Delete").performClick()
        gone("cloud-h20.txt"); gone("cloud-h19.txt")
        // After the delete, the first Download belongs to cloud-h18.txt, which must then show up
        // as a row in the Downloads tab.
        nth("Download", 0)
        tab("Downloads"); row("cloud-h18.txt")
    }

    @Test fun torrentsFromFileUrlAndMagnetGoToDownloads() {
        File(ServiceStandIn.files, "cloud-pack").mkdirs()
        listOf("one", "two").forEach { File(ServiceStandIn.files, "cloud-pack/$it.txt").writeText(it) }
        listOf("cloud-file.bin", "cloud-url.bin").forEach { File(ServiceStandIn.files, it).writeBytes(ByteArray(10)) }
        // A minimal bencoded metainfo: an info dict with one 10-byte file named [n], 16384-byte
        // pieces and a 20-byte pieces string. The name's length prefix is computed, so any name
        // encodes.
        fun torrent(n: String) = "d4:infod6:lengthi10e4:name${n.length}:${n}12:piece lengthi16384e6:pieces20:${"p".repeat(20)}ee"
        File(ServiceStandIn.files, "cloud-url.torrent").writeText(torrent("cloud-url.bin"))
        launch(loggedIn = true); tab("Torrents")
        // Plain text fails the app's .torrent parse, and the tab shows the error message.
        pick(File(app.cacheDir, "bad.torrent").apply { writeText("not a torrent") })
        waitText("Not a valid .torrent file.")
        // A valid file first shows its name as a preview; Add torrent then submits it.
        pick(File(app.cacheDir, "ok.torrent").apply { writeText(torrent("cloud-file.bin")) })
        waitText("cloud-file.bin"); click("Add torrent"); waitText("Torrent added", true)
        // A .torrent URL on the file host is fetched by the service, and its single file appears
        // as a row.
        type("Magnet link or .torrent URL", link("cloud-url.torrent")); click("Add torrent"); row("cloud-url.bin")
        // Pick files lists the magnet's two files, all selected at first; the second toggle
        // unticks two.txt, leaving one selected.
        type("Magnet link or .torrent URL", "magnet:?xt=urn:btih:c10dc10d&dn=cloud-pack")
        click("Pick files"); waitText("2 file(s) selected."); nth("2 file(s) selected.", 0)
        rule.onAllNodes(isToggleable())[1].performClick()   // two.txt off
        waitText("1 file(s) selected."); click("Add torrent")
        // ServiceStandIn starts the service with --torrent-seconds 0.5, so the torrent reaches
        // 100% within the 30 s wait.
        waitText("cloud-pack"); waitText("downloaded · 100%", true)
        // Only the selected file is sent on, so one.txt arrives and two.txt never shows.
        nth("Download", 0); waitText("Sent 1 link(s) to the Downloads tab."); row("one.txt")
        assertTrue(rule.onAllNodes(hasText("two.txt")).fetchSemanticsNodes().isEmpty())
        tab("Torrents"); row("cloud-file.bin")
        // Clicks the last Remove in the list; the test expects cloud-file.bin to be the torrent
        // that goes.
        rule.onAllNodesWithText("Remove").onLast().performScrollTo().performClick()
        waitText("Remove this torrent?"); inDialog("Remove").performClick(); gone("cloud-file.bin")
    }

    /**
     * A name of a single space is refused as empty, and the list keeps the (this device) tag after
     * a valid rename. Removing this device empties the list.
     */
    @Test fun devicesRegisterRenameRemove() {
        launch(loggedIn = true); tab("Devices")
        waitText("Max devices", true)   // loaded: the button is off while the list loads
        click("Register this device"); waitText("Device registered"); waitText("(this device)", true)
        click("Rename"); rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(" ")
        inDialog("Rename").performClick(); waitText("Devices error: name is empty")
        click("Rename"); rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Phone")
        inDialog("Rename").performClick(); waitText("Phone (this device)")
        click("Remove"); waitText("Remove THIS device?", true); inDialog("Remove").performClick()
        waitText("No devices.")
    }

    /**
     * device.json must not hold the token as 32 plain hex digits, yet KeystoreSecretBackend must
     * decrypt it to exactly that. A second launch must find the device again and leave the stored
     * token unchanged.
     */
    @Test fun deviceTokenIsKeptEncryptedAndServesTheNextStart() {
        launch(loggedIn = true); tab("Devices")
        waitText("Max devices", true)   // loaded: the button is off while the list loads
        click("Register this device"); waitText("Device registered")
        waitText("this device uid: c26ae4e5…", true)
        val file = File(app.filesDir, "device.json")
        val token = JSONObject(file.readText()).getString("token")
        assertFalse(token.matches(Regex("[0-9a-f]{32}")))
        assertTrue(KeystoreSecretBackend().decrypt(token).matches(Regex("[0-9a-f]{32}")))
        // The same JVM and files dir carry over to the next launch, so device.json is read again
        // rather than recreated.
        scenario.close()
        launch(loggedIn = true); tab("Devices")
        waitText("(this device)", true)
        assertEquals(token, JSONObject(file.readText()).getString("token"))
    }
}
