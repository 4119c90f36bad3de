/*
 * Starts the Python runtime once per process, before any activity runs, then registers an
 * EngineObserver so engine task events can start the download service, ignoring registration
 * failures.
 */
package link.proleech.android

import android.app.Application
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import link.proleech.android.download.PyEngine

class ProLeechApp : Application() {
    override fun onCreate() {
        super.onCreate()
        if (!Python.isStarted()) {
            Python.start(AndroidPlatform(this))
        }
        // Hook the engine's task events to the foreground-service controller.
        try {
            PyEngine.setObserver(EngineObserver(applicationContext))
        } catch (_: Exception) {
        }
    }
}
