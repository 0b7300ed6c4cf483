package app.moneta.feature.sync

import app.moneta.stubs.Host
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScratchT7Test {
    @get:Rule val host = Host()
    @Test fun where() {
        val d = Device("x")
        runBlocking { println("DEBUG url " + d.engine.serverUrl()) }
        val app = RuntimeEnvironment.getApplication()
        println("DEBUG app db " + app.getDatabasePath("moneta.db") + " " + app.getDatabasePath("moneta.db").exists())
        println("DEBUG x db " + File(app.filesDir, "x/moneta.db").exists())
        app.filesDir.parentFile.walkTopDown().forEach { println("DEBUG f $it") }
    }
}
