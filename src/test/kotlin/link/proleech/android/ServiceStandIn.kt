package link.proleech.android

import java.io.File
import link.proleech.android.stubs.AndroidKeyStoreStandIn

/**
 * Starts the web service's stand-in (stubs/service) once per JVM on a free port of 127.0.0.1, with
 * a demo account and a folder of files as its file host, and points the engine at it through
 * PROLEECH_BASE_URL (handed to the Chaquopy stand-in's child). Also installs the keystore stand-in.
 * Call from @BeforeClass, before the app starts.
 */
object ServiceStandIn {
    const val USER = "demo"
    const val KEY = "demokey"

    /** The file host's folder; a test puts the files it downloads here. */
    val files: File get() = File(System.getProperty("proleech.files"))
    val baseUrl: String get() = System.getProperty("chaquopy.env.PROLEECH_BASE_URL")

    fun start() {
        AndroidKeyStoreStandIn.install()
        // A system property, not a field: Robolectric loads this object once per sandbox.
        if (System.getProperty("chaquopy.env.PROLEECH_BASE_URL") != null) return
        val dir = kotlin.io.path.createTempDirectory("proleech-files").toFile()
        File(dir, "sample.bin").writeBytes(ByteArray(300_000) { (it % 251).toByte() })
        File(dir, "notes.txt").writeText("hello from the file host\n")
        val p = ProcessBuilder("python3", "stubs/service/proleech_service.py", "--port", "0", "--files", dir.path,
            "--account", "$USER:$KEY:premium", "--account", "free:freekey:free", "--torrent-seconds", "0.5")
            .redirectError(ProcessBuilder.Redirect.appendTo(File("target/service-stand-in.log"))).start()
        // Its own stderr goes to a file: an inherited pipe would outlive a JVM that was halted.
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val url = p.inputStream.bufferedReader().readLine() ?: error("service stand-in did not start")
        System.setProperty("proleech.files", dir.path)
        System.setProperty("chaquopy.env.PROLEECH_BASE_URL", url)
    }
}
