/*
 * Helpers shared by the tests and the start command: the stand-ins from stubs/ as processes, and
 * a main looper that runs while the phones' background work goes on.
 */
package com.beldero.retrohub

import android.os.Looper
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Starts `java stubs/<name>.java 0 <args>` and returns the process and the port it printed. */
internal fun startStub(name: String, vararg args: String): Pair<Process, Int> {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "stubs/$name.java", "0", *args).start()
    val port = process.inputStream.bufferedReader().readLine().substringAfterLast(' ').toInt()
    return process to port
}

/** Runs the main looper a task at a time, asking [done] after each, until it says yes or
 *  [seconds] pass. */
internal fun idleUntil(seconds: Long, done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val until = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < until) {
        if (looper.isIdle) Thread.sleep(50) else looper.runOneTask()
        if (done()) return
    }
}
