/*
 * Passes an extraction request to the Python engine and returns its raw reply.
 */
package link.proleech.android

import link.proleech.android.download.PyEngine

suspend fun extractTaskResult(id: String, password: String): String {
    return PyEngine.extractTask(id, password)
}
