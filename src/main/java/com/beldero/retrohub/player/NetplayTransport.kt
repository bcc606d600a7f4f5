/*
 * The netplay link between a room's host (slot 0) and its joiners, over plain TCP. Every message
 * is one frame: type(1) | slot(1) | length(4, big-endian) | body. A host without a relay listens
 * on the port and gives each peer the lowest free slot; a joiner connects to the host's IP and
 * port. Through a relay, both sides first send one line "ROOM <id> HOST|JOIN" and the relay
 * fills the slot byte. Connecting, accepting and reading run on daemon threads.
 */
package com.beldero.retrohub.player

import android.util.Log
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class NetplayTransport(
    private val isHost: Boolean,
    private val playerCount: Int,
    private val hostIp: String?,
    private val port: Int,
    private val roomId: String,
    private val relayUrl: String?,
    private val verbose: Boolean = false,
) {
    private var onMessage: (Int, ByteArray, Int) -> Unit = { _, _, _ -> }
    @Volatile private var running = false
    @Volatile private var server: ServerSocket? = null
    // A direct host keeps its peers by slot; every other link is the single socket under 0.
    private val links = ConcurrentHashMap<Int, Socket>()
    private val viaRelay = relayUrl != null && (isHost || hostIp == null)

    fun setOnMessage(handler: (type: Int, body: ByteArray, fromSlot: Int) -> Unit) {
        onMessage = handler
    }

    fun start() {
        running = true
        thread(isDaemon = true, name = "Netplay-$roomId") {
            when {
                viaRelay -> URI(relayUrl!!).let { connect(it.host, it.port, "ROOM $roomId ${if (isHost) "HOST" else "JOIN"}\n") }
                isHost -> accept()
                hostIp != null -> connect(hostIp, port, null)
                else -> Log.w(TAG, "no host IP and no relay for room $roomId")
            }
        }
    }

    private fun accept() {
        val ss = try { ServerSocket(port) } catch (e: Exception) {
            Log.w(TAG, "cannot listen on $port: ${e.message}"); return
        }
        server = ss
        if (!running) ss.close()
        while (running) {
            val s = try { ss.accept() } catch (_: Exception) { break }
            val slot = synchronized(links) {
                (1 until playerCount).firstOrNull { !links.containsKey(it) }?.also { links[it] = s }
            }
            if (slot == null) { Log.w(TAG, "room $roomId is full"); s.close(); continue }
            thread(isDaemon = true, name = "Netplay-$roomId-P$slot") { read(s, slot) }
        }
    }

    // Keeps trying until connected or stopped: the host may not be up yet.
    private fun connect(host: String, port: Int, hello: String?) {
        while (running) {
            val s = try { Socket(host, port) } catch (_: Exception) {
                try { Thread.sleep(300) } catch (_: InterruptedException) { return }
                continue
            }
            if (hello != null) runCatching { s.getOutputStream().write(hello.toByteArray()) }
            links[0] = s
            if (!running) s.close()
            // Through the relay the host learns the sender from the slot byte; a joiner only
            // ever hears from the host.
            read(s, if (viaRelay && isHost) null else 0)
            return
        }
    }

    private fun read(s: Socket, slot: Int?) {
        try {
            val input = DataInputStream(s.getInputStream().buffered())
            while (running) {
                val type = input.readUnsignedByte()
                val from = input.readUnsignedByte().let { slot ?: it }
                val body = ByteArray(input.readInt()).also { input.readFully(it) }
                if (verbose) Log.d(TAG, "recv type=${hex(type.toByte())} from P$from len=${body.size}")
                onMessage(type, body, from)
            }
        } catch (e: Exception) {
            if (running) Log.w(TAG, "link closed: ${e.message}")
        } finally {
            links.remove(slot ?: 0, s)
            runCatching { s.close() }
        }
    }

    fun send(type: Byte, body: ByteArray, slot: Int) {
        val s = links[if (isHost && !viaRelay) slot else 0]
        if (!running || s == null) {
            Log.w(TAG, "dropped type=${hex(type)} to P$slot: no link"); return
        }
        val frame = ByteBuffer.allocate(6 + body.size).put(type).put(slot.toByte()).putInt(body.size).put(body).array()
        try {
            synchronized(s) { s.getOutputStream().apply { write(frame); flush() } }
            if (verbose) Log.d(TAG, "sent type=${hex(type)} to P$slot len=${body.size}")
        } catch (e: Exception) {
            Log.w(TAG, "dropped type=${hex(type)} to P$slot: ${e.message}")
        }
    }

    fun stop() {
        running = false
        runCatching { server?.close() }
        links.values.forEach { runCatching { it.close() } }
        links.clear()
    }

    companion object {
        const val TAG = "NetplayTransport"

        private fun hex(type: Byte) = "0x%02X".format(type)
    }
}
