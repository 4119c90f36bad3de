package link.proleech.android

import android.content.Context
import androidx.compose.runtime.MutableState
import link.proleech.android.ui.t

/** If another app shares a link to this app → add it to the queue automatically. */
suspend fun homeScreenShareHandler(
    sharedUrl: String?,
    context: Context,
    connected: MutableState<Boolean>,
    lastShareHandled: MutableState<String>,
    note: MutableState<String>,
    tab: MutableState<Int>,
) {
    // The marker is set before any link is added, so a share that fails is not retried with the
    // same text.
    if (!connected.value || sharedUrl.isNullOrBlank() || sharedUrl == lastShareHandled.value) return
    lastShareHandled.value = sharedUrl   // the same share is handled only once
    val links = splitLinks(sharedUrl).take(1000)
    val added = queueLinks(context, links)
    note.value = t(if (added > 0) "Added from share — tap Start to download" else "Share failed")
    tab.value = 0
}
