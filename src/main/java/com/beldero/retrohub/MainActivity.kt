/*
 * The app's start: shows the town's online count, hosts a room that shares a ROM file, or joins
 * a room and fetches its ROM into the ephemeral store.
 */
package com.beldero.retrohub

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.beldero.retrohub.data.model.NetplayRoom
import com.beldero.retrohub.data.model.NetplayRoomDetail
import com.beldero.retrohub.player.NetplayTransport
import com.beldero.retrohub.player.RomShareProtocol
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * One screen drives both roles: host() wires a NetplayTransport to a HostResponder, join() runs
 * fetchSharedRoom on a background thread, and onDestroy tears both down.
 */
class MainActivity : Activity() {
    /**
     * Set only by host(), so a phone that only joins leaves this and responder null and onDestroy
     * skips them.
     */
    private var transport: NetplayTransport? = null
    private var responder: RomShareProtocol.HostResponder? = null
    private lateinit var town: TextView
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        town = requireViewById(R.id.town)
        status = requireViewById(R.id.status)
        requireViewById<Button>(R.id.host).setOnClickListener { host() }
        requireViewById<Button>(R.id.join).setOnClickListener { join() }
        // The town count is loaded off the main thread and posted back, and a negative result
        // shows the unknown text instead of a number.
        thread(isDaemon = true) {
            val online = loadTownOnline()
            runOnUiThread {
                town.text = if (online < 0) getString(R.string.town_unknown) else getString(R.string.town_online, online)
            }
        }
    }

    private fun field(id: Int) = requireViewById<EditText>(id).text.toString()

    /**
     * Posts to the UI thread, so transport and fetch threads can report through it, as the
     * HostResponder does with its status callback.
     */
    private fun showStatus(line: String) = runOnUiThread { status.text = line }

    private fun host() {
        // A blank relay field becomes null, so the transport listens on PORT itself instead of
        // going through a relay.
        val tr = NetplayTransport(
            isHost = true, playerCount = 4, hostIp = null, port = PORT,
            roomId = field(R.id.room), relayUrl = field(R.id.relay).ifBlank { null },
        )
        val res = RomShareProtocol.HostResponder(File(field(R.id.rom)), tr::send, ::showStatus)
        // The transport gives the type as an unsigned Int from 0 to 255, and toByte restores the
        // same bits: 200 becomes -56.
        tr.setOnMessage { type, body, fromSlot -> res.handleMessage(fromSlot, type.toByte(), body) }
        transport = tr; responder = res
        tr.start()
    }

    private fun join() {
        val relay = field(R.id.relay)
        val room = NetplayRoom(field(R.id.room), field(R.id.crc), PORT)
        // A blank host IP gives no detail, and the detail built here never carries a port.
        val detail = field(R.id.host_ip).ifBlank { null }?.let { NetplayRoomDetail(it, null) }
        showStatus(getString(R.string.joining))
        thread(isDaemon = true) {
            runBlocking { fetchSharedRoom(this@MainActivity, relay, room, detail) }
                .onSuccess { (file, crc) -> showStatus(getString(R.string.received, file.name, crc)) }
                .onFailure { showStatus(it.message.orEmpty()) }
        }
    }

    /**
     * Stops the link and clears the responder, then purges the ephemeral store so a received ROM
     * does not outlive the screen.
     */
    override fun onDestroy() {
        transport?.stop()
        responder?.clear()
        RomShareProtocol.purgeEphemeral(this)
        super.onDestroy()
    }

    private companion object {
        const val PORT = 55435
    }
}
