package link.proleech.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun homeScreenConnect() {
    // Runs connectIo on the IO dispatcher so the calling thread is not blocked.
    withContext(Dispatchers.IO) {
        connectIo()
    }
}
