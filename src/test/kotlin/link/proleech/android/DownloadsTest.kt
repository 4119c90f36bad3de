/*
 * Exercises the Downloads tab end to end: pasted links, progress, filters and search, per-task and
 * bulk actions, archive extraction and link checking. Each test writes random-content files into
 * ServiceStandIn.files, then calls start to connect, optionally after a 100 KB/s cap that keeps
 * tasks running long enough to pause. Links go in through the paste box, and assertions wait on
 * text inside one task's card via row. Finished files land in the app's external files dir, and
 * same compares them byte for byte with the source.
 */
package link.proleech.android

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.test.*
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.random.Random
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Downloads tab. A tall screen keeps every task row of the list composed. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class DownloadsTest : AppTest() {
    /**
     * The content is random bytes, so a wrong or partial copy cannot match by chance; kb counts
     * units of 1024 bytes.
     */
    fun file(name: String, kb: Int) = File(ServiceStandIn.files, name).apply { writeBytes(Random.nextBytes(kb * 1024)) }
    fun saved(name: String) = File(app.getExternalFilesDir(null), name)
    fun same(f: File) = assertArrayEquals(f.readBytes(), saved(f.name).readBytes())

    /** [text] in the task card of [name]. */
    fun row(name: String, text: String, sub: Boolean = true) = hasText(text, sub) and hasParent(hasAnyChild(hasText(name)))
    /**
     * Unlike waitText, a timeout here throws ComposeTimeoutException without a screen dump.
     */
    fun waitFor(m: SemanticsMatcher) = rule.waitUntil(30_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The default state is a finished task.
     */
    fun waitRow(name: String, s: String = "Completed · 100%") = waitFor(row(name, s))
    fun clickRow(name: String, b: String) = rule.onNode(row(name, b, false)).performScrollTo().performClick()
    /**
     * Asserts at once without waiting, so callers first wait for something that follows the
     * change.
     */
    fun gone(name: String) = rule.onNodeWithText(name).assertDoesNotExist()
    /**
     * hasClickAction picks the dialog's button over a title or message showing the same words.
     */
    fun inDialog(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    /**
     * Replaces the text of the open dialog's editable field; it expects exactly one such field.
     */
    fun field(text: String) = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)

    /** Connects; no copies to public Downloads (their notes would replace the ones checked). */
    fun start(slow: Boolean = false) {
        prefs.edit().putBoolean("publish", false).commit()
        launch()
        if (slow) {   // 100 KB/s for all, saved before connecting: the connect loads the engine's settings
            tab("Settings"); rule.onNodeWithText("Max speed KB/s (0=unlimited)").performTextReplacement("100")
            click("Save settings"); waitText("Settings saved")
        }
        connect()
        tab("Downloads")
    }
    /**
     * Puts one link per line in the paste box, then adds and starts them all together.
     */
    fun add(vararg n: String) { type("Paste one or many debrid links", n.joinToString("\n") { link(it) }); click("Add & download") }

    /**
     * The missing file is reported as dead, while add-a.bin still downloads intact; after Remote
     * upload is switched on, add-b.bin downloads intact as well.
     */
    @Test fun addPastedLinksAndDownloadThem() {
        val a = file("add-a.bin", 300); val b = file("add-b.bin", 200)
        start()
        add(a.name, "add-none.bin")
        waitText("Add failed: dead link: file not found")
        waitRow(a.name); same(a)
        rule.onNode(isToggleable()).performClick().assertIsOn()   // Remote upload
        add(b.name)
        waitRow(b.name); same(b)
    }

    /**
     * At 100 KB/s the 500 KB task is still downloading, with a speed shown, when it is paused,
     * while the 200 KB one completes. Filtering on Downloading then hides both tasks; Show all
     * brings them back. The search is expected to ignore case.
     */
    @Test fun taskListShowsProgressFiltersAndSearches() {
        val (a, b) = "list-a.bin" to "list-b.bin"
        file(a, 200); file(b, 500)
        start(slow = true)
        add(a, b)
        waitFor(row(b, "Downloading · ") and hasText("KB/s", true))
        clickRow(b, "Pause"); waitRow(b, "Paused")
        waitRow(a)
        click("Filter: all ▾"); click("Completed")
        waitText("Filter: Completed ▾"); waitText(a); gone(b)
        click("Filter: Completed ▾"); click("Downloading")
        waitText("2 task(s) hidden by filter", substring = true)
        click("Show all")
        waitText(b)
        type("Search", "LIST-B")
        waitText(b); gone(a)
    }

    /**
     * Deleting the source makes Resume end in Dead. Restoring it, capping the task at 20 KB/s and
     * retrying keeps its speed low; lifting the cap lets it finish.
     */
    @Test fun perTaskActions() {
        val (c, d, e) = listOf("row-c.bin", "row-d.bin", "row-e.bin")
        val src = file(c, 300); file(d, 200)
        start(slow = true)
        add(c, d)
        waitRow(c, "Downloading")
        clickRow(c, "Pause"); waitRow(c, "Paused")
        waitRow(d)
        val bytes = src.readBytes(); src.delete()
        clickRow(c, "Resume"); waitRow(c, "Dead")
        src.writeBytes(bytes)
        // The input "20 KB", unit included, is accepted and shown back as 20 KB/s.
        clickRow(c, "Speed"); field("20 KB"); inDialog("Set")
        waitText("Per-task speed: 20 KB/s")
        clickRow(c, "Retry")
        // Any speed from 1 to 24 KB/s is accepted, so a reading a little above the 20 KB/s cap
        // still passes.
        waitFor(row(c, "Downloading · ") and (1..24).map { hasText("· $it KB/s", true) }.reduce { x, y -> x or y })
        clickRow(c, "Speed"); field("0"); inDialog("Set")
        waitText("Per-task speed: unlimited")
        waitRow(c); same(src)

        clickRow(c, "Copy"); waitText("Copied to clipboard")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue(clip.startsWith(ServiceStandIn.baseUrl + "/dl/") && clip.endsWith("/$c"))

        // Reads a row's vertical position on screen; after ▲, row-d must sit above row-c.
        fun y(name: String) = rule.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y
        clickRow(d, "▲")
        rule.waitUntil(5_000) { y(d) < y(c) }

        // Renaming a task also renames its saved file, which the check on disk below confirms.
        clickRow(d, "Rename"); field(e); inDialog("Rename")
        waitText("Renamed to $e"); waitText(e)
        assertTrue(saved(e).isFile && !saved(d).exists())

        // Open wraps an ACTION_VIEW of a FileProvider content Uri in a chooser; the inner intent
        // is read from EXTRA_INTENT.
        clickRow(e, "Open")
        val chooser = shadowOf(app).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, "content://link.proleech.android.fileprovider/downloads/$e"),
            listOf(chooser.action, view.action, view.data.toString()))

        // Remove only keeps row-c.bin on disk, while Delete files removes row-e.bin's file; both
        // tasks leave the list.
        clickRow(c, "Remove"); inDialog("Remove only")
        clickRow(e, "Remove"); inDialog("Delete files")
        waitText("0 task(s) · 0 active")
        assertTrue(saved(c).isFile && !saved(e).exists())
    }

    @Test fun extractArchivesAskingForPassword() {
        // Builds both archives with the host's python3. zip-pw.zip holds in.txt ("secret")
        // encrypted with password pw1 by the test_engine helper, and zip-two.zip holds a top-level
        // file plus one in a subfolder.
        val py = "import os, sys, zipfile; sys.path.insert(0, 'tests/python'); from test_engine import zipcrypto; " +
            "os.chdir(sys.argv[1]); zipcrypto('zip-pw.zip', 'in.txt', b'secret', b'pw1'); " +
            "z = zipfile.ZipFile('zip-two.zip', 'w'); z.writestr('a.txt', 'A'); z.writestr('b/c.txt', 'C'); z.close()"
        // Exit status 0 means both archives were written into the file host's folder.
        assertEquals(0, ProcessBuilder("python3", "-c", py, ServiceStandIn.files.path).start().waitFor())
        start()
        add("zip-two.zip", "zip-pw.zip")
        waitRow("zip-two.zip"); waitRow("zip-pw.zip")
        clickRow("zip-two.zip", "Unzip")
        // Files are extracted into a folder named after the archive without .zip, keeping
        // subfolders.
        waitText("Extracted 2 file(s) → ", substring = true)
        assertEquals("C", File(saved("zip-two"), "b/c.txt").readText())
        clickRow("zip-pw.zip", "Unzip")
        waitText("Archive password"); field("wrong"); inDialog("Extract")
        waitFor(hasSetTextAction() and hasAnyAncestor(isDialog()) and hasText(""))   // asked again
        field("pw1"); inDialog("Extract")
        waitText("Extracted 1 file(s) → ", substring = true)
        assertEquals("secret", File(saved("zip-pw"), "in.txt").readText())
    }

    /**
     * Checks that the bulk buttons act on both tasks, and that only a task whose source is gone is
     * found dead and removed.
     */
    @Test fun bulkButtonsAndDeadLinks() {
        val (p, q) = "bulk-p.bin" to "bulk-q.bin"
        file(p, 300); file(q, 300)
        start(slow = true)
        add(p, q)
        fun both(s: String) { waitRow(p, s); waitRow(q, s) }
        both("Downloading")
        click("Pause all"); both("Paused")
        click("Resume all"); both("Downloading")
        click("Pause all"); both("Paused")
        // Both sources still exist, so no task counts as dead yet.
        click("Remove Dead Links"); waitText("Removed 0 dead link(s)")
        File(ServiceStandIn.files, q).delete()
        // Deleting bulk-q's source and running the checker marks only that task Dead; bulk-p stays
        // Paused.
        click("Dead link checker")
        waitRow(q, "Dead"); waitRow(p, "Paused")
        // Start all restarts bulk-p but leaves the dead task alone.
        click("Start all")
        waitRow(p, "Downloading"); waitRow(q, "Dead")
        click("Remove Dead Links"); waitText("Removed 1 dead link(s)")
        waitRow(p); gone(q)
    }

    @Test fun checkLinksThenAddTheValidOnes() {
        val ok = file("chk-ok.bin", 200)
        start()
        // Four entries separated by a space, a comma and a space, and a space: a live link, a
        // missing file, an unknown host and a non-URL. Only three of them are counted, 1 valid and
        // 2 invalid.
        type("Paste one or many debrid links", "${link(ok.name)} ${link("chk-gone.bin")}, http://nohost.example/x not-a-link")
        click("Check links")
        waitText("1 valid · 2 invalid")
        click("Add valid")
        waitText("Added 1 valid link(s)")
        waitRow(ok.name); same(ok)
        // 0 active confirms that the single added task has completed.
        waitText("1 task(s) · 0 active")
    }
}
