/*
 * Covers how links enter and leave the Downloads list and what happens once they finish: .txt
 * import and export, ACTION_SEND shares, DownloadService notifications and public copies, and
 * quitting when work is done. No picker runs under Robolectric, so the test answers each file
 * request itself through the shadow activity right after the click that made it. Speed caps are
 * saved in Settings before connect, so downloads last long enough to be watched in progress.
 */
package link.proleech.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import kotlin.math.abs
import link.proleech.android.download.DownloadService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Import/export .txt, shared links, the download service, quit when done. */
@RunWith(AndroidJUnit4::class)
class ServiceTest : AppTest() {

    /** Answers the activity-result launcher the last click opened with [file]. */
    private fun answer(file: File) = answer(Uri.fromFile(file))

    /**
     * nextStartedActivityForResult takes the oldest request not yet taken, so each click that
     * opens a launcher needs exactly one answer, in order.
     */
    private fun answer(uri: Uri) = scenario.onActivity {
        val sa = shadowOf(it)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** A document provider that opens no stream for the file it is asked to write. */
    private class NoStreamProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
        override fun openFile(uri: Uri, mode: String) = null
    }

    /** Waits until the Downloads list can scroll to [text] (a task row, a button). */
    private fun waitRow(text: String) = rule.waitUntil(20_000) {
        // Matches [text] as a substring and polls until the list can scroll to it; a failed scroll
        // counts as not yet.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, true)) }.isSuccess
    }

    /**
     * Each file holds its own name as content; the links come back in the order of [names].
     */
    private fun files(vararg names: String) = names.map { File(ServiceStandIn.files, it).apply { writeText(it) }; link(it) }

    /**
     * An intent of the kind a share from another app delivers: plain text with the links in
     * EXTRA_TEXT.
     */
    private fun share(text: String) =
        Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    /**
     * Sets the max speed and saves, then returns to Downloads. The quit option is clicked only
     * when asked, because the click toggles it and a second click would clear it.
     */
    private fun settings(speedKbs: String, quit: Boolean = false) {
        tab("Settings")
        rule.onNodeWithText("Max speed KB/s (0=unlimited)").performTextReplacement(speedKbs)
        if (quit) check("Quit app when all downloads finish")
        click("Save settings")
        waitText("Settings saved")
        tab("Downloads")
    }

    /** Ticks the checkbox beside [label] (a settings row). */
    private fun check(label: String) {
        // Finds the label's vertical centre, then clicks the first toggleable whose centre lies
        // within 4 px of it, which is the checkbox in that row.
        val y = rule.onNodeWithText(label, true).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        rule.onAllNodes(isToggleable()).filter(SemanticsMatcher(label) { abs(it.boundsInRoot.center.y - y) < 4 }).onFirst().performClick()
    }

    /**
     * Gives an empty string for a null notification or a missing text, so the startsWith and ==
     * checks never meet null.
     */
    private fun text(n: Notification?) = n?.extras?.getString(Notification.EXTRA_TEXT).orEmpty()

    /**
     * The paste box sits in the scrolling list, so the test waits until it can be scrolled into
     * view before typing.
     */
    private fun add(url: String) {
        waitRow("Paste one or many debrid links")
        type("Paste one or many debrid links", url)
        click("Add & download")
    }

    /**
     * Covers four cases: a missing file gives the read error, the real .txt yields two links from
     * lines mixed with other text, export writes them one per line in list order, and a provider
     * with no stream gives the write error.
     */
    @Test fun importsLinksFromTxtAndExportsTheList() {
        val (a, b) = files("svc-imp-a.txt", "svc-imp-b.txt")
        val txt = File.createTempFile("links", ".txt").apply { writeText("$a\nnot a link, $b\n") }
        launch(loggedIn = true)
        tab("Downloads")
        click("Import .txt")
        // No file exists at this path, so reading the answered Uri fails.
        answer(File(txt.path + ".missing"))
        waitText("Could not read the file.")
        click("Import .txt")
        answer(txt)
        waitText("Imported 2 link(s)")
        waitRow("svc-imp-b.txt")
        val out = File.createTempFile("export", ".txt")
        waitRow("Export .txt")
        click("Export .txt")
        answer(out)
        waitText("Exported 2 link(s)")
        assertEquals(listOf(a, b), out.readLines())
        // Registers NoStreamProvider under the authority nostream for the content: Uri answered
        // below.
        Robolectric.setupContentProvider(NoStreamProvider::class.java, "nostream")
        click("Export .txt")
        answer(Uri.parse("content://nostream/export.txt"))
        waitText("Could not write the file.")
    }

    @Test fun linksSharedFromAnotherAppAreQueued() {
        val (a, b) = files("svc-share-a.txt", "svc-share-b.txt")
        // Saved credentials reconnect at start; the share then opens the Downloads tab by itself.
        prefs.edit().putString("u", ServiceStandIn.USER).putString("k", ServiceStandIn.KEY).commit()
        // The share text mixes words, a comma and a newline with the two links; both must show as
        // tasks.
        launch(share("Look at these: $a and\n$b, thanks"))
        waitText("Added from share — tap Start to download")
        waitRow("svc-share-a.txt")
        waitRow("svc-share-b.txt")
        // Hands a second share to the running activity as onNewIntent would; text without a link
        // fails.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, share("no link here")) }
        waitText("Share failed")
    }

    @Test fun downloadServiceShowsProgressAndSavesFinishedFilesOnce() {
        val src = File(ServiceStandIn.files, "svc-service.bin").apply { writeBytes(ByteArray(600_000) { (it % 7).toByte() }) }
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        launch()
        settings("200")   // before connecting: the connect loads the engine's settings into the tab
        connect(); tab("Downloads")
        add(link(src.name))
        // Robolectric only records the startService call, so the test waits for it and then builds
        // and starts DownloadService itself.
        rule.waitUntil(10_000) { shadowOf(app).nextStartedService?.component?.className == DownloadService::class.java.name }
        val service = Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notification 1001 shows progress while the task runs, with a maximum of 100.
        rule.waitUntil(10_000) { text(nm.getNotification(1001)).startsWith("1 downloading") }
        assertEquals(100, nm.getNotification(1001).extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        // A finished download posts a notification whose text is the file name.
        rule.waitUntil(20_000) { nm.allNotifications.any { text(it) == src.name } }   // "Download complete"
        assertArrayEquals(src.readBytes(), File(downloads, src.name).readBytes())
        add(link(src.name))   // the same link again: already saved, not saved twice
        // The repeated link finishes without a new copy, and the service then leaves the
        // foreground because nothing runs.
        rule.waitUntil(10_000) { shadowOf(service.get()).isForegroundStopped }   // nothing runs any more
        service.destroy()
        // The public Downloads folder holds one copy and there is one completion notification, so
        // the second finish saved nothing.
        assertEquals(setOf(src.name), downloads.list()!!.toSet())
        assertEquals(1, nm.allNotifications.count { text(it) == src.name })
    }

    /**
     * When svc-quit-200000 finishes with nothing else running, a Quit in countdown shows. Adding
     * the second file clears it; once that one finishes, the countdown returns and the activity
     * finishes.
     */
    @Test fun quitsWhenAllDownloadsFinishUnlessWorkResumes() {
        // Both take seconds at 100 KB/s, so the task list shows them working before they finish.
        val (a, b) = listOf(200_000, 300_000).map { File(ServiceStandIn.files, "svc-quit-$it.bin").apply { writeBytes(ByteArray(it)) } }
        launch()
        // The activity is captured before the settings change so that isFinishing can be read at
        // the end.
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        settings("100", quit = true)
        connect(); tab("Downloads")
        add(link(a.name))
        waitText("Quit in", substring = true)
        add(link(b.name))   // work resumes: the countdown is cancelled
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Quit in", true)).fetchSemanticsNodes().isEmpty() }
        waitText("Quit in", substring = true)
        rule.waitUntil(30_000) { activity.isFinishing }
    }
}
