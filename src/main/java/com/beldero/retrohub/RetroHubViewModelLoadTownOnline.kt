/*
 * Reads the online count from the portal's town stats endpoint with a blocking HTTP request, and
 * turns every failure into -1.
 */
package com.beldero.retrohub

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Fetch the portal's public town occupancy. Returns the `online` count, or -1
 *  if it can't be read. */
internal fun loadTownOnline(): Int {
    return try {
        val base = System.getProperty("retrohub.portal", "https://retroportal.example").trimEnd('/')
        val conn = (URL("$base/api/town/stats").openConnection() as HttpURLConnection).apply {
            // Both timeouts are 4000 ms, so a portal that does not answer ends in the -1 path.
            connectTimeout = 4000
            readTimeout = 4000
        }
        try {
            val body = conn.inputStream.bufferedReader().readText()
            // A missing or non-numeric online value gives -1, and a body that is not JSON throws
            // into the outer catch.
            JSONObject(body).optInt("online", -1)
        } finally {
            conn.disconnect()
        }
    } catch (_: Exception) {
        -1
    }
}
