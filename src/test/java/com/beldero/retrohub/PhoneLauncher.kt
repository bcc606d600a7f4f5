/*
 * The start command (README), not a test: runs MainActivity as one phone. It fills the form from
 * -Dphone.room, .rom, .hostIp, .relay and .crc, presses -Dphone.action (host or join), and prints
 * the town line and each new status line until a join ends or -Dphone.seconds pass.
 */
package com.beldero.retrohub

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneLauncher {
    @Test fun run() {
        val arg = { name: String -> System.getProperty("phone.$name", "") }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val phone = controller.get()
        mapOf(R.id.room to "room", R.id.rom to "rom", R.id.host_ip to "hostIp", R.id.relay to "relay", R.id.crc to "crc")
            .forEach { (id, name) -> phone.requireViewById<EditText>(id).setText(arg(name)) }
        val joining = arg("action") == "join"
        phone.requireViewById<Button>(if (joining) R.id.join else R.id.host).performClick()
        val town = phone.requireViewById<TextView>(R.id.town)
        val status = phone.requireViewById<TextView>(R.id.status)
        var shown = listOf("", "")
        idleUntil(arg("seconds").toLongOrNull() ?: 60) {
            val now = listOf(town.text.toString(), status.text.toString())
            if (now[0] != shown[0]) println(now[0])
            if (now[1] != shown[1] && now[1].isNotEmpty()) println(now[1])
            shown = now
            joining && now[0] != phone.getString(R.string.town_loading) &&
                now[1] != phone.getString(R.string.joining)
        }
        controller.destroy()
    }
}
