package link.proleech.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Handles a completion event off the main thread and shows its message, if there is one. */
suspend fun homeScreenCompletionHandler(
    context: Context,
    raw: String,
    publishEnabled: MutableState<Boolean>,
    note: MutableState<String>,
) { withContext(Dispatchers.IO) { homeScreenCompletionNote(context, raw, publishEnabled) }?.let { note.value = it } }
