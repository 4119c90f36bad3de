/*
 * Passes the magnet, untrimmed, to PyEngine.torrentInspect and returns its string result.
 */
package link.proleech.android.ui

import link.proleech.android.download.PyEngine

private suspend fun torrentInspectTask(magnet: String): String = PyEngine.torrentInspect(magnet)
