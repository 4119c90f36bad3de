/*
 * Passes the task id and kbs value to PyEngine.setTaskSpeed and returns its string result
 * unchanged.
 */
package link.proleech.android

import link.proleech.android.download.PyEngine

suspend fun applyTaskSpeed(id: String, kbs: Int): String {
    return PyEngine.setTaskSpeed(id, kbs)
}
