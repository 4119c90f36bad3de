/*
 * Returns the string from PyEngine.accountFull(), run on the IO dispatcher so callers suspend
 * rather than block.
 */
package link.proleech.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import link.proleech.android.download.PyEngine

suspend fun loadAllAccountFull(): String = withContext(Dispatchers.IO) {
    PyEngine.accountFull()
}
