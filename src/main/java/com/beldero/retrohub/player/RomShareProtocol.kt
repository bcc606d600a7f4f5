/*
 * Moves a ROM file from a netplay host to a joining peer in numbered fragments and checks that it
 * arrives intact. The host's HostResponder reads the file once, deflates it unless it is a .zip,
 * and caches the meta and payload. On each request it streams one META message, then CHUNK
 * messages, on a thread of its own. The joiner's fetchToEphemeral sends REQ repeatedly until META
 * arrives and fills one slot per chunk index. Once every slot is filled, it concatenates the
 * slots, inflates if flagged, checks CRC32 against the meta and the caller's value, writes the
 * result under the cache directory and answers with DONE.
 */
package com.beldero.retrohub.player

import android.content.Context
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * RAM-only ROM sharing during Netplay handshake.
 *
 * The host streams its ROM file to a joining peer over the netplay link.
 *
 *  - The receiver writes to an app-private CACHE dir that [purgeEphemeral] wipes.
 *  - CRC32 of the *uncompressed* ROM is verified end-to-end; mismatch aborts.
 *  - Optional deflate compression shrinks the payload before fragmentation.
 */
object RomShareProtocol {

    const val TAG = "RomShare"

    // ── Message type bytes ──
    const val MSG_ROM_REQ: Byte = 0x68   // joiner → host : "please send me the ROM" (retry)
    const val MSG_ROM_META: Byte = 0x69  // host → joiner : meta block
    const val MSG_ROM_CHUNK: Byte = 0x6A // host → joiner : idx(2) + data
    const val MSG_ROM_DONE: Byte = 0x6B  // joiner → host : [1]=ok, [0]=fail
    const val MSG_ROM_ERR: Byte = 0x6C   // host → joiner : UTF-8 reason

    /** True for any message type in the ROM-share range. */
    fun isRomShareMsg(type: Byte): Boolean {
        // Masks the signed byte to 0..255 before the range test, so exactly the five types from
        // REQ (0x68) through ERR (0x6C) match.
        val t = type.toInt() and 0xFF
        return t in MSG_ROM_REQ..MSG_ROM_ERR
    }

    /** Size of one ROM fragment. */
    const val CHUNK_SIZE = 48 * 1024

    /** Hard ceiling on the shared payload (uncompressed). Protects joiner memory. */
    const val MAX_SHARE_BYTES = 32 * 1024 * 1024

    // ── CRC32 ───────────────────────────────────────────────────────────
    fun crc32Of(bytes: ByteArray): Long {
        val c = java.util.zip.CRC32()
        c.update(bytes)
        // The mask keeps the value as an unsigned 32-bit number in a Long, so it compares equal to
        // the masked CRC that decodeMeta reads back.
        return c.value and 0xFFFFFFFFL
    }

    /**
     * Always yields eight uppercase, zero-padded digits; for example 0x1A2B becomes "00001A2B",
     * the form compared with the caller's wanted CRC.
     */
    fun hex8(crc: Long): String = "%08X".format(crc and 0xFFFFFFFFL)

    // ── deflate (zlib-wrapped) ──
    fun deflate(raw: ByteArray): ByteArray {
        // The false flag selects zlib wrapping (header plus checksum), which must match the
        // Inflater(false) used in inflate.
        val def = java.util.zip.Deflater(java.util.zip.Deflater.DEFAULT_COMPRESSION, false)
        def.setInput(raw); def.finish()
        val out = java.io.ByteArrayOutputStream(raw.size / 2 + 64)
        val buf = ByteArray(16 * 1024)
        // After finish(), each deflate call emits up to 16 KiB until the whole stream is flushed.
        while (!def.finished()) {
            val n = def.deflate(buf)
            if (n > 0) out.write(buf, 0, n)
        }
        // Releases the native zlib state; the Deflater is not reused.
        def.end()
        return out.toByteArray()
    }

    fun inflate(packed: ByteArray, expectedLen: Int): ByteArray {
        val inf = java.util.zip.Inflater(false)
        inf.setInput(packed)
        // Output is capped at the expected length, clamped to MAX_SHARE_BYTES, and a negative
        // expectedLen clamps to 0.
        val limit = expectedLen.coerceIn(0, MAX_SHARE_BYTES)
        // The initial buffer capacity is at least 64 bytes even when expectedLen is tiny.
        val out = java.io.ByteArrayOutputStream(expectedLen.coerceIn(64, MAX_SHARE_BYTES))
        val buf = ByteArray(16 * 1024)
        try {
            while (!inf.finished()) {
                // If a call yields nothing while more input or a dictionary is needed, the loop
                // stops with partial output, and the CRC check in fetchToEphemeral rejects the
                // short result.
                val n = inf.inflate(buf)
                if (n > 0) {
                    // Throws as soon as the output would pass the limit, so a payload that
                    // inflates beyond the announced rawLen aborts before the buffer grows further.
                    if (out.size() + n > limit) {
                        throw java.util.zip.DataFormatException("inflated data exceeds expected length")
                    }
                    out.write(buf, 0, n)
                }
                else if (inf.needsInput() || inf.needsDictionary()) break
            }
        } finally {
            // Runs even when the size check throws, so native memory is always freed.
            inf.end()
        }
        return out.toByteArray()
    }

    // ── Meta encode / decode ────────────────────────────────────────────
    // layout: flags(1) | rawLen(4) | crc(4) | totalChunks(2) | nameLen(2) | nameUtf8
    data class Meta(
        val compressed: Boolean,
        val rawLen: Int,
        val crc: Long,
        val totalChunks: Int,
        val name: String,
    )

    /**
     * The fixed header is 13 bytes followed by the name. For example, the name "Game.gba" gives a
     * 21-byte array. Name bytes beyond 120 are cut off.
     */
    fun encodeMeta(m: Meta): ByteArray {
        val name = m.name.toByteArray(Charsets.UTF_8)
        val safeName = if (name.size > 120) name.copyOf(120) else name
        val bb = ByteBuffer.allocate(1 + 4 + 4 + 2 + 2 + safeName.size).order(ByteOrder.BIG_ENDIAN)
        bb.put(if (m.compressed) 1 else 0)
        bb.putInt(m.rawLen)
        /**
         * Only the low 32 bits are written, and decodeMeta masks them back to unsigned.
         */
        bb.putInt(m.crc.toInt())
        /**
         * Written as a 16-bit field, which decodeMeta reads back as unsigned 0..65535.
         */
        bb.putShort(m.totalChunks.toShort())
        bb.putShort(safeName.size.toShort())
        bb.put(safeName)
        return bb.array()
    }

    fun decodeMeta(body: ByteArray): Meta? {
        // 13 is the fixed header size: 1+4+4+2+2.
        if (body.size < 13) return null
        val bb = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN)
        val flags = bb.get().toInt() and 0xFF
        val rawLen = bb.int
        val crc = bb.int.toLong() and 0xFFFFFFFFL
        val totalChunks = bb.short.toInt() and 0xFFFF
        val nameLen = bb.short.toInt() and 0xFFFF
        // rawLen is read signed, so a length with its top bit set comes out negative and is
        // rejected. For rawLen 100000, ceil(100000/49152) is 3, so the next check accepts up to 4
        // chunks.
        if (rawLen <= 0 || rawLen > MAX_SHARE_BYTES || totalChunks <= 0) return null
        // A deflated payload never grows by more than one extra chunk over the raw size.
        if (totalChunks > (rawLen + CHUNK_SIZE - 1) / CHUNK_SIZE + 1) return null
        // The declared name must fit inside the body. Any trailing bytes after it are ignored.
        if (13 + nameLen > body.size) return null
        // A blank or empty name falls back to a fixed default file name.
        val name = String(body, 13, nameLen, Charsets.UTF_8).ifBlank { "shared_game.rom" }
        return Meta(
            compressed = (flags and 1) != 0,
            rawLen = rawLen,
            crc = crc,
            totalChunks = totalChunks,
            name = name,
        )
    }

    /** chunk: idx(2) + data */
    fun encodeChunk(index: Int, slice: ByteArray): ByteArray {
        // Two index bytes, high byte first, precede the data, so only indices 0..65535 survive;
        // for example, 300 is sent as 0x01, 0x2C.
        val out = ByteArray(2 + slice.size)
        out[0] = ((index ushr 8) and 0xFF).toByte()
        out[1] = (index and 0xFF).toByte()
        System.arraycopy(slice, 0, out, 2, slice.size)
        return out
    }

    fun decodeChunk(body: ByteArray): Pair<Int, ByteArray>? {
        if (body.size < 2) return null
        // Reverses encodeChunk, so 0x01, 0x2C gives back 300.
        val idx = ((body[0].toInt() and 0xFF) shl 8) or (body[1].toInt() and 0xFF)
        // The data is copied out of body. A 2-byte body yields an empty slice.
        return idx to body.copyOfRange(2, body.size)
    }

    // ── ephemeral RAM-room storage ──────────────────────────────────────
    fun purgeEphemeral(context: Context) {
        // Any exception is swallowed, so the purge is best effort, and a partial failure of
        // deleteRecursively goes unreported.
        runCatching {
            val dir = File(context.cacheDir, "ephemeral_netplay")
            if (dir.exists()) dir.deleteRecursively()
        }
    }

    // =====================================================================
    // JOINER side — fetch the host's ROM into the ephemeral RAM room.
    // =====================================================================
    /**
     * Connect a transport to the relay room, request the ROM, reassemble,
     * verify CRC, and write it to the ephemeral dir. Returns the local File and
     * its CRC on success. Opens and closes its own NetplayTransport.
     */
    fun fetchToEphemeral(
        context: Context,
        relayBaseUrl: String,
        roomId: String,
        wantCrc: String,                 // optionally prefixed with GBALINK1- or GBLINK1-
        hostIp: String? = null,
        port: Int = 55435,
        onProgress: (Float, String) -> Unit = { _, _ -> },
        timeoutSec: Long = 25,
    ): Result<Pair<File, String>> {  // (file, crc8)
        // The room id is trimmed and uppercased. It names the transport room and prefixes the
        // saved file name.
        val cleanRoom = roomId.trim().uppercase()
        val tr = NetplayTransport(
            isHost = false, playerCount = 7,
            hostIp = hostIp?.takeIf { it.isNotBlank() }, port = port,
            roomId = cleanRoom, relayUrl = relayBaseUrl.takeIf { it.isNotBlank() },
            verbose = true,
        )
        // Released once, by finish; the calling thread blocks on it.
        val done = java.util.concurrent.CountDownLatch(1)
        // Only the first call to finish sets this. It also makes the message handler ignore
        // everything after that point.
        val finished = AtomicBoolean(false)
        // Stays the timeout failure unless some finish call replaces it.
        var result: Result<Pair<File, String>> =
            Result.failure(Exception("หมดเวลารอข้อมูลเกมจากเจ้าของห้อง"))
        var meta: Meta? = null
        // Holds one slot per expected chunk, null until that chunk arrives.
        val chunkParts = mutableListOf<ByteArray?>()
        var got = 0

        // Whichever caller wins the compare-and-set stores its result, stops the transport and
        // releases the waiting thread. Any later calls do nothing.
        fun finish(r: Result<Pair<File, String>>) {
            if (!finished.compareAndSet(false, true)) return
            result = r
            runCatching { tr.stop() }
            done.countDown()
        }

        tr.setOnMessage { type, body, _ ->
            if (finished.get()) return@setOnMessage
            when (type.toByte()) {
                MSG_ROM_META -> {
                    val m = decodeMeta(body)
                    if (m == null) { finish(Result.failure(Exception("ข้อมูลหัวไฟล์เกมไม่ถูกต้อง"))); return@setOnMessage }
                    meta = m
                    // A repeated META clears all slots and the count, so reassembly restarts from
                    // zero.
                    chunkParts.clear(); repeat(m.totalChunks) { chunkParts.add(null) }
                    got = 0
                    onProgress(0.08f, "กำลังรับ ${m.name} (${"%.2f".format(m.rawLen / (1024.0 * 1024.0))} MB)…")
                }
                MSG_ROM_CHUNK -> {
                    // Chunks that arrive before any META are dropped.
                    val m = meta ?: return@setOnMessage
                    val (idx, data) = decodeChunk(body) ?: return@setOnMessage
                    // Out-of-range and duplicate indices are dropped, so got counts distinct
                    // chunks only.
                    if (idx < 0 || idx >= chunkParts.size || chunkParts[idx] != null) return@setOnMessage
                    if (data.size > CHUNK_SIZE) return@setOnMessage

                    // Progress is got/total; for example, 3 of 4 gives 0.75. It is capped at 0.95,
                    // leaving 1.0 for a finished file.
                    chunkParts[idx] = data; got++
                    onProgress(
                        (got.toFloat() / m.totalChunks).coerceAtMost(0.95f),
                        "รับข้อมูลเกม ${got * 100 / m.totalChunks}%…",
                    )
                    if (got == m.totalChunks) {
                        try {
                            // Slots are joined in index order, which rebuilds the host's payload
                            // byte for byte.
                            val whole = java.io.ByteArrayOutputStream().also { all ->
                                chunkParts.forEach { all.write(it ?: ByteArray(0)) }
                            }.toByteArray()
                            // Inflation is bounded by the meta's rawLen, so a larger result throws
                            // into the catch below.
                            val unpacked = if (m.compressed) inflate(whole, m.rawLen) else whole
                            val gotCrc = crc32Of(unpacked)
                            val gotHex = hex8(gotCrc)
                            // A mismatch reports DONE with body [0] to the host and ends the fetch
                            // with a failure.
                            if (gotCrc != m.crc) {
                                tr.send(MSG_ROM_DONE, byteArrayOf(0), 0)
                                finish(Result.failure(Exception("ข้อมูลเกมที่รับไม่สมบูรณ์ (CRC ไม่ตรง)")))
                                return@setOnMessage
                            }
                            // Removes one optional prefix. The check runs only when exactly eight
                            // characters remain; a value of any other length skips it.
                            val wantHex = wantCrc.uppercase().replace(Regex("^(GBALINK1-|GBLINK1-)"), "")
                            if (wantHex.length == 8 && gotHex != wantHex) {
                                tr.send(MSG_ROM_DONE, byteArrayOf(0), 0)
                                finish(Result.failure(Exception("ไฟล์เกมไม่ตรงห้อง ($gotHex ≠ $wantHex)")))
                                return@setOnMessage
                            }
                            // Persist ONLY into app-private cache (ephemeral).
                            val dir = File(context.cacheDir, "ephemeral_netplay").apply { mkdirs() }
                            // Every character outside the allowed set becomes "_"; for example,
                            // "a/b.gba" becomes "a_b.gba", so the file lands directly in dir.
                            val safe = m.name.replace(Regex("[^A-Za-z0-9._() -]"), "_")
                            // The room prefix keeps files from different rooms apart when the ROM
                            // names are equal.
                            val out = File(dir, "${cleanRoom}_$safe")
                            out.writeBytes(unpacked)
                            tr.send(MSG_ROM_DONE, byteArrayOf(1), 0)
                            onProgress(1f, "พร้อมเล่น! กำลังเปิดเกม…")
                            finish(Result.success(out to gotHex))
                        } catch (t: Throwable) {
                            tr.send(MSG_ROM_DONE, byteArrayOf(0), 0)
                            finish(Result.failure(Exception("เตรียมเกมชั่วคราวไม่สำเร็จ: ${t.message}")))
                        }
                    }
                }
                MSG_ROM_ERR -> {
                    // The host's ERR text becomes the failure message.
                    val reason = String(body, Charsets.UTF_8).ifBlank { "เจ้าของห้องปฏิเสธการแชร์เกม" }
                    finish(Result.failure(Exception(reason)))
                }
            }
        }

        onProgress(0.02f, "กำลังขอข้อมูลเกมชั่วคราวจากเจ้าของห้อง…")
        // Started only after the handler is registered, so no early message goes unhandled.
        tr.start()

        // Keep requesting (host may not be ready) until meta arrives or timeout.
        val reqThread = Thread {
            // Resends REQ every 1.5 s until META arrives, finish runs, or the deadline passes. The
            // host ignores repeats within 10 s.
            val until = System.currentTimeMillis() + timeoutSec * 1000
            while (!finished.get() && meta == null && System.currentTimeMillis() < until) {
                runCatching { tr.send(MSG_ROM_REQ, ByteArray(0), 0) }
                try { Thread.sleep(1500) } catch (_: InterruptedException) { break }
            }
        }.apply { isDaemon = true }
        reqThread.start()

        // The wait is bounded by timeoutSec. If nothing has finished by then, the next line
        // records the timeout, and finished keeps it from overwriting a result set concurrently.
        done.await(timeoutSec, TimeUnit.SECONDS)
        if (!finished.get()) finish(Result.failure(Exception("หมดเวลารอข้อมูลเกมจากเจ้าของห้อง")))
        // Wakes the request thread from its sleep so it exits at once.
        reqThread.interrupt()
        return result
    }

    // =====================================================================
    // HOST side — responder.
    // =====================================================================
    /**
     * Serves [romFile] to peers that request it. Call [handleMessage] for
     * every inbound message; it returns true if it consumed the (ROM) message.
     */
    class HostResponder(
        private val romFile: File,
        private val sendTo: (Byte, ByteArray, Int) -> Unit,
        private val onStatus: (String) -> Unit = {},
    ) {
        // Meta and payload are computed once and shared by every streaming thread.
        @Volatile private var cachedPayload: ByteArray? = null
        @Volatile private var cachedMeta: Meta? = null
        // Slots with a stream currently running.
        private val sending = java.util.Collections.synchronizedSet(HashSet<Int>())

        // debounce: a joiner re-requests every ~1.5s; make sure we only start ONE
        // streaming job at a time per slot and allow a re-serve a while later.
        private val lastServeMs = java.util.concurrent.ConcurrentHashMap<Int, Long>()

        // Returns the cached pair when both fields are set. Otherwise it reads and packs the file
        // and then stores both fields.
        private fun prepare(): Pair<Meta, ByteArray> {
            cachedMeta?.let { cachedPayload?.let { p -> return it to p } }
            val raw = romFile.readBytes()
            // The resulting exception message reaches the joiner as ERR text through
            // handleMessage's catch.
            require(raw.isNotEmpty() && raw.size <= MAX_SHARE_BYTES) { "ไฟล์เกมใหญ่เกิน 32 MB" }
            val crc = crc32Of(raw)
            // .zip is already compressed, so it is sent as-is.
            val tryDeflate = !romFile.name.endsWith(".zip", true)
            val payload = if (tryDeflate) deflate(raw) else raw
            // Chunks are counted over the packed payload; for example, 100000 bytes give 3.
            val total = ((payload.size + CHUNK_SIZE - 1) / CHUNK_SIZE).coerceAtLeast(1)
            val meta = Meta(
                compressed = tryDeflate, rawLen = raw.size, crc = crc,
                totalChunks = total, name = romFile.name.take(120),
            )
            cachedMeta = meta; cachedPayload = payload
            return meta to payload
        }

        /** Returns true if the message was a ROM-share message and was handled. */
        fun handleMessage(fromSlot: Int, type: Byte, body: ByteArray): Boolean {
            // False lets the caller route any other message type elsewhere.
            if (!isRomShareMsg(type)) return false
            when (type) {
                MSG_ROM_REQ -> {
                    // De-dupe: ignore re-requests within 10 s, and never run two
                    // streams for the same slot at once.
                    val now = System.currentTimeMillis()
                    // Requests within 10 s of the last start for this slot are consumed but
                    // ignored.
                    if (now - (lastServeMs[fromSlot] ?: 0L) < 10_000) return true
                    // add returns false while a stream for this slot is still running.
                    if (!sending.add(fromSlot)) return true
                    // The timestamp is recorded only when a stream actually starts.
                    lastServeMs[fromSlot] = now
                    // Streams on its own thread, so handleMessage returns immediately.
                    Thread({
                        try {
                            val (meta, payload) = prepare()
                            onStatus("📤 กำลังแชร์เกมให้เพื่อน (P${fromSlot + 1})…")
                            sendTo(MSG_ROM_META, encodeMeta(meta), fromSlot)
                            for (i in 0 until meta.totalChunks) {
                                val from = i * CHUNK_SIZE
                                // The last chunk is shorter; with a 100000-byte payload, chunk 2
                                // covers bytes 98304..99999, which is 1696 bytes.
                                val to = minOf(payload.size, from + CHUNK_SIZE)
                                sendTo(MSG_ROM_CHUNK, encodeChunk(i, payload.copyOfRange(from, to)), fromSlot)
                                // Pauses after indices 3, 7, 11 and so on.
                                if (i and 3 == 3) Thread.sleep(4) // pause 4 ms after every 4 chunks
                            }
                        } catch (t: Throwable) {
                            // Any failure is also sent to the peer as ERR, which ends its fetch
                            // with that message.
                            Log.w(TAG, "serve failed: ${t.message}")
                            sendTo(MSG_ROM_ERR, (t.message ?: "แชร์เกมไม่สำเร็จ").toByteArray(), fromSlot)
                        } finally {
                            // The slot is freed even after a failure, but lastServeMs still blocks
                            // a restart within 10 s.
                            sending.remove(fromSlot)
                        }
                    }, "RomShareHost-$fromSlot").start()
                }
                MSG_ROM_DONE -> {
                    // Only DONE with body [1] produces a status; DONE [0] is consumed silently.
                    if (body.isNotEmpty() && body[0] == 1.toByte()) {
                        onStatus("✅ เพื่อน (P${fromSlot + 1}) รับข้อมูลเกมเข้า RAM เรียบร้อย!")
                    }
                }
            }
            // Every ROM-range type counts as consumed, including ones with no branch here.
            return true
        }

        // Clearing the cache makes the next request reread romFile. lastServeMs is kept, so the 10
        // s debounce still applies.
        fun clear() {
            cachedMeta = null; cachedPayload = null
            sending.clear()
        }
    }
}
