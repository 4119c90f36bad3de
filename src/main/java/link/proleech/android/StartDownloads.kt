package link.proleech.android

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.DownloadService
import link.proleech.android.download.PyEngine

/**
 * Start all engine tasks on the IO dispatcher, then start the DownloadService.
 */
suspend fun startDownloads(context: Context) {
    // The engine call runs off the main thread. The service starts only after startAll returns.
    withContext(Dispatchers.IO) {
        PyEngine.startAll()
    }
    DownloadService.start(context)
}
