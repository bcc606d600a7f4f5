package com.beldero.retrohub

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.beldero.retrohub.player.RomShareProtocol
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val stubs = mutableListOf<Process>()

    @After fun stopStubs() {
        stubs.forEach { it.destroy() }
        System.clearProperty("retrohub.portal")
    }

    private fun portal(body: String) {
        val (process, port) = startStub("PortalStandIn", body)
        stubs += process
        System.setProperty("retrohub.portal", "http://127.0.0.1:$port")
    }

    private fun MainActivity.fill(vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> requireViewById<EditText>(id).setText(text) }

    @Test fun secondPhoneJoinsTheFirstPhonesRoom() {
        portal("""{"online":7}""")
        // Seeded random bytes give the same 70,000-byte ROM on every run.
        val rom = File(tmp.root, "Duel.gba").apply { writeBytes(Random(3).nextBytes(70_000)) }
        val hostPhone = Robolectric.buildActivity(MainActivity::class.java).setup()
        val joinPhone = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            hostPhone.get().fill(R.id.room to "DUEL", R.id.rom to rom.path)
            hostPhone.get().requireViewById<Button>(R.id.host).performClick()
            val joiner = joinPhone.get()
            joiner.fill(R.id.room to "DUEL", R.id.host_ip to "127.0.0.1")
            joiner.requireViewById<Button>(R.id.join).performClick()
            val status = joiner.requireViewById<TextView>(R.id.status)
            val town = joiner.requireViewById<TextView>(R.id.town)
            // Waits up to 30 seconds until both the status and town lines have left their waiting
            // texts, since the fetch and the count finish on background threads.
            idleUntil(30) { status.text != joiner.getString(R.string.joining) && town.text != joiner.getString(R.string.town_loading) }
            val crc = RomShareProtocol.hex8(RomShareProtocol.crc32Of(rom.readBytes()))
            // The expected file name is the room code, an underscore and the shared file's name.
            assertEquals(joiner.getString(R.string.received, "DUEL_Duel.gba", crc), status.text.toString())
            assertEquals(joiner.getString(R.string.town_online, 7), town.text.toString())
            // Leaving wipes the received ROM.
            joinPhone.destroy()
            assertFalse(File(joiner.cacheDir, "ephemeral_netplay").exists())
        } finally {
            // Destroyed in finally so the host stops listening on the fixed port even when an
            // assertion fails.
            hostPhone.destroy()
        }
    }

    @Test fun townCountIsMinusOneForABodyThatIsNotJson() {
        portal("not json")
        assertEquals(-1, loadTownOnline())
    }
}
