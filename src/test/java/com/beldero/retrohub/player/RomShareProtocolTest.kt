/*
 * Checks ROM sharing end to end and in parts. NetplayTransport hosts backed by a HostResponder
 * serve a ROM from a temp folder over loopback, either directly or through the relay stub, while
 * fetchSharedRoom fetches it into the app's context. Further tests cover the exact refusal
 * messages, the checks on a meta header and the length check in inflate. The hosts that each test
 * starts are stopped afterwards.
 */
package com.beldero.retrohub.player

import com.beldero.retrohub.data.model.NetplayRoom
import com.beldero.retrohub.data.model.NetplayRoomDetail
import com.beldero.retrohub.fetchSharedRoom
import com.beldero.retrohub.player.RomShareProtocol.Meta
import com.beldero.retrohub.player.RomShareProtocol.crc32Of
import com.beldero.retrohub.player.RomShareProtocol.hex8
import com.beldero.retrohub.startStub
import java.io.File
import java.net.ServerSocket
import java.util.zip.DataFormatException
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RomShareProtocolTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    // Random bytes barely deflate, so the payload spans four chunks.
    private val rom = Random(7).nextBytes(150_000)
    private val romCrc = hex8(crc32Of(rom))
    private val hosts = mutableListOf<NetplayTransport>()

    @After fun stopHosts() = hosts.forEach { it.stop() }

    /**
     * Binds port 0 to learn a free port, then closes it so the host can bind that port later.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * With a relay URL the transport goes through the relay, and without one it listens on the
     * port itself.
     */
    private fun host(bytes: ByteArray, port: Int, relayUrl: String? = null) {
        val file = File(tmp.newFolder(), "Game.gba").apply { writeBytes(bytes) }
        val tr = NetplayTransport(isHost = true, playerCount = 4, hostIp = null, port = port, roomId = "ROOM1", relayUrl = relayUrl)
        val responder = RomShareProtocol.HostResponder(file, tr::send)
        tr.setOnMessage { type, body, fromSlot -> responder.handleMessage(fromSlot, type.toByte(), body) }
        tr.start()
        hosts += tr
    }

    private fun join(targetCrc: String, port: Int, detail: NetplayRoomDetail?, relay: String = "") =
        runBlocking { fetchSharedRoom(context, relay, NetplayRoom("room1", targetCrc, port), detail) }

    @Test fun joinerFetchesTheHostedRomThroughTheRelay() {
        val (relay, relayPort) = startStub("NetplayRelay")
        try {
            val url = "tcp://127.0.0.1:$relayPort"
            host(rom, freePort(), url)
            // No detail is given, so the join can only go through the relay, and a target with a
            // prefix before the CRC still matches.
            val (file, crc) = join("GBALINK1-$romCrc", freePort(), null, url).getOrThrow()
            assertArrayEquals(rom, file.readBytes())
            assertEquals(romCrc, crc)
        } finally {
            relay.destroy()
        }
    }

    @Test fun fetchFailsForAnotherGameOrAHostThatCannotShare() {
        val port = freePort()
        host(rom, port)
        // Adding one to the CRC gives a target that differs from the hosted game's.
        val otherGame = hex8(crc32Of(rom) + 1)
        val wrong = join(otherGame, port, NetplayRoomDetail("127.0.0.1", null)).exceptionOrNull()!!
        // The refusal names the host's CRC first and the requested one second.
        assertEquals("ไฟล์เกมไม่ตรงห้อง ($romCrc ≠ $otherGame)", wrong.message)

        val emptyPort = freePort()
        host(ByteArray(0), emptyPort)
        // An empty ROM is refused with the same message as one over the size limit.
        val refused = join(romCrc, emptyPort, NetplayRoomDetail("127.0.0.1", null)).exceptionOrNull()!!
        assertEquals("ไฟล์เกมใหญ่เกิน 32 MB", refused.message)
    }

    @Test fun decodeMetaRejectsMalformedHeaders() {
        val good = Meta(compressed = true, rawLen = 100_000, crc = 0xCAFEBABEL, totalChunks = 3, name = "Game.gba")
        assertEquals(good, RomShareProtocol.decodeMeta(RomShareProtocol.encodeMeta(good)))
        // A blank name decodes to a fallback file name.
        assertEquals("shared_game.rom", RomShareProtocol.decodeMeta(RomShareProtocol.encodeMeta(good.copy(name = " ")))!!.name)
        // Each variant breaks one rule: zero length, one byte over MAX_SHARE_BYTES, no chunks, or
        // five chunks, which is rejected for 100,000 bytes while three is accepted.
        val bad = listOf(
            good.copy(rawLen = 0),
            good.copy(rawLen = RomShareProtocol.MAX_SHARE_BYTES + 1),
            good.copy(totalChunks = 0),
            good.copy(totalChunks = 5),
        ).map { RomShareProtocol.encodeMeta(it) }
        val encoded = RomShareProtocol.encodeMeta(good)
        (bad + listOf(encoded.copyOf(12), encoded.copyOf(encoded.size - 1))).forEach {
            assertNull(RomShareProtocol.decodeMeta(it))
        }
    }

    @Test fun inflateStopsAtTheAnnouncedLength() {
        // A repeating 0 to 6 pattern compresses well, so the packed form comes out smaller.
        val raw = ByteArray(100_000) { (it % 7).toByte() }
        val packed = RomShareProtocol.deflate(raw)
        assertTrue(packed.size < raw.size)
        assertArrayEquals(raw, RomShareProtocol.inflate(packed, raw.size))
        // Asking for one byte less than the real length throws instead of returning a cut-off ROM.
        assertThrows(DataFormatException::class.java) { RomShareProtocol.inflate(packed, raw.size - 1) }
    }
}
