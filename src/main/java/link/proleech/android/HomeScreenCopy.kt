/*
 * Puts a text on the system clipboard as plain text labelled "link" and confirms it in the note
 * line.
 */
package link.proleech.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import link.proleech.android.ui.t

fun homeScreenCopy(ctx: Context, note: MutableState<String>, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("link", text))
    note.value = t("Copied to clipboard")
}
