package ir.jaltalix.avaje

import java.io.File
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/** Starts the STT stand-in of stubs/stt once for the test run and points SttClient at it. */
class SttStandIn : RunListener() {
    override fun testRunStarted(description: Description?) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/stt/SttServer.java", "0", "$TOKEN:1000", "$BROKE:0")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        System.setProperty("avaje.stt.url", server.inputStream.bufferedReader().readLine())
    }

    companion object {
        const val TOKEN = "token-with-credit"
        const val BROKE = "token-without-credit"
    }
}
