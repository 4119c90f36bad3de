package link.proleech.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine

/**
 * Resume all paused downloads.
 *
 * Returns the engine's result string.
 */
suspend fun resumeDownloads(): String {
    // Runs on IO. The engine's string is returned unchanged.
    return withContext(Dispatchers.IO) {
        PyEngine.resumeAll()
    }
}
