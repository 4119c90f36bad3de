package link.proleech.android

import android.content.Context
import androidx.compose.runtime.MutableState
import link.proleech.android.download.Completions

/** Handles a completion event; returns the status message to show, if any. */
fun homeScreenCompletionNote(context: Context, raw: String, publishEnabled: MutableState<Boolean>): String? =
    Completions.handle(context, raw, publishEnabled.value)
