package link.proleech.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine

/**
 * Pause all engine tasks on the IO dispatcher.
 */
suspend fun pauseDownloads() {
    // The engine call runs on IO so the caller's thread is not blocked.
    withContext(Dispatchers.IO) {
        PyEngine.pauseAll()
    }
}
