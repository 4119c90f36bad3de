package link.proleech.android

import link.proleech.android.download.PyEngine

/** Adds a link through the engine. Returns the engine's JSON result. */
fun homeScreenAddLink(link: String): String = PyEngine.addLink(link)
