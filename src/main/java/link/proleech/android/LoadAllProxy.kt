/*
 * Runs PyEngine.getProxy() on the IO dispatcher and hands its string back to the suspended caller.
 */
package link.proleech.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import link.proleech.android.download.PyEngine

suspend fun loadAllProxy(): String = withContext(Dispatchers.IO) {
    PyEngine.getProxy()
}
