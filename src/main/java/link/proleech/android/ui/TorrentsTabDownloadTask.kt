/*
 * Passes tid to PyEngine.torrentDownload and returns its string result.
 */
package link.proleech.android.ui

import link.proleech.android.download.PyEngine

private suspend fun torrentDownloadTask(tid: String): String = PyEngine.torrentDownload(tid)
