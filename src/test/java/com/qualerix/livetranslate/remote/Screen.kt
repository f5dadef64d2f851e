package com.qualerix.livetranslate.remote

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Drives a started RemoteActivity as a person would: finds shown views by text or hint, taps and types. */
class Screen {
    val controller = Robolectric.buildActivity(RemoteActivity::class.java).setup()
    val activity: RemoteActivity = controller.get()
    val prefs = activity.getSharedPreferences("remote", 0)!!

    /** Every view on screen, depth first. */
    fun views(): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (!v.isShown) return
            out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun texts() = views().filter { it is TextView && it !is EditText }.map { (it as TextView).text.toString() }

    fun has(text: String) = text in texts()

    /** Taps the nearest clickable view around [text]. */
    fun tap(text: String) {
        val v = views().first { it is TextView && it !is EditText && it.text.toString() == text }
        generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    fun field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }

    fun type(hint: String, text: String) = field(hint).setText(text)

    /** Runs the main looper one task at a time until [done] holds, for at most 10 seconds. */
    fun waitFor(what: String, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()}" }
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
    }

    /** Pairs through the panel with [code] at [address] and waits until the glasses' state is shown. */
    fun pair(code: String, address: String) {
        type("123456", code)
        type("안경 주소(선택) · 예: 192.168.0.12", address)
        tap("연결")
        online()
    }

    fun online(via: String = "Wi-Fi") = waitFor("online") {
        has("안경 연결됨 · $via") && texts().any { it.startsWith("좌우") }
    }
}
