/*
 * STAND-IN for the live-translation glasses, a device this machine lacks. It is not the glasses'
 * software: a small in-process peer for the tests and the start command, written from the calls
 * of RemoteActivity and LinkClient. It keeps the glasses' state, shows a 6-digit code, accepts a
 * phone whose sealed hello opens with that code's key or a key it accepted before (a zero-length
 * frame otherwise), applies set/display/secret and answers with its state, takes heard sentences
 * into "recent", and serves TCP on 127.0.0.1 and any given pair of streams (a Bluetooth socket's).
 */
package com.qualerix.livetranslate.glasses

import com.qualerix.livetranslate.link.Pairing
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.random.Random

class Glasses(val code: String = "%06d".format(Random.nextInt(1_000_000))) : Closeable {
    var mode = "Translate"
    var target = "en"
    var situation = ""
    var terms = ""
    var fontSp = 13.0
    var offsetX = 0
    var offsetY = 0
    val maxOffsetX = 64
    val maxOffsetY = 40
    var soniox = ""
    var openai = ""
    private val recent = ArrayList<Pair<String, String>>()

    /** Keys of phones accepted before, as [Pairing.encode] gives them. */
    private val known = CopyOnWriteArrayList<String>()
    private val sessions = CopyOnWriteArrayList<Session>()

    /** Every message the phone sent, opened, in order. */
    val received = CopyOnWriteArrayList<JSONObject>()

    private val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "glasses-tcp") {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                serve(s.getInputStream(), s.getOutputStream(), s)
            }
        }
    }

    /** Runs one phone session over [input] and [output]. */
    fun serve(input: InputStream, output: OutputStream, closer: Closeable = Closeable { input.close(); output.close() }) {
        thread(isDaemon = true, name = "glasses-session") { Session(input, output, closer).run() }
    }

    /** The translation shows a sentence: it goes into recent (the last 5) and every phone gets the state. */
    fun heard(src: String, tgt: String) {
        synchronized(this) {
            recent += src to tgt
            if (recent.size > 5) recent.removeAt(0)
        }
        push()
    }

    /** Ends every session, as when the glasses go out of range. */
    fun drop() = sessions.forEach { it.close() }

    override fun close() {
        server.close()
        drop()
    }

    @Synchronized
    fun state(): JSONObject = JSONObject().put("type", "state")
        .put("mode", mode).put("target", target).put("situation", situation).put("terms", terms)
        .put("status", status())
        .put("fontSp", fontSp).put("offsetX", offsetX).put("offsetY", offsetY)
        .put("maxOffsetX", maxOffsetX).put("maxOffsetY", maxOffsetY)
        .put("hasSonioxKey", soniox.isNotEmpty()).put("hasOpenaiKey", openai.isNotEmpty())
        .put("recent", JSONArray(recent.map { (s, t) -> JSONObject().put("src", s).apply { if (t.isNotEmpty()) put("tgt", t) } }))

    private fun status() = when {
        mode == "Off" -> "꺼짐"
        soniox.isEmpty() -> "Soniox 키 필요"
        mode == "Dictation" -> "받아쓰는 중"
        else -> "번역 중 · $target"
    }

    @Synchronized
    private fun apply(m: JSONObject) {
        received += m
        when (m.optString("type")) {
            "set" -> {
                if (m.has("mode")) mode = m.getString("mode")
                if (m.has("target")) target = m.getString("target")
                if (m.has("situation")) situation = m.getString("situation")
                if (m.has("terms")) terms = m.getString("terms")
            }
            "display" -> {
                fontSp = m.optDouble("fontSp", fontSp)
                offsetX = m.optInt("offsetX", offsetX)
                offsetY = m.optInt("offsetY", offsetY)
            }
            "secret" -> {
                if (m.has("soniox")) soniox = m.getString("soniox")
                if (m.has("openai")) openai = m.getString("openai")
            }
        }
    }

    private fun push() {
        val s = state()
        sessions.forEach { it.send(s) }
    }

    private inner class Session(input: InputStream, output: OutputStream, private val closer: Closeable) {
        private val input = DataInputStream(input)
        private val output = DataOutputStream(output)
        private var key: Pairing? = null

        fun run() {
            try {
                val hello = read()
                val k = (listOf(Pairing.fromCode(code).encode()) + known).mapNotNull { Pairing.decode(it) }
                    .firstOrNull { runCatching { JSONObject(String(it.open(hello))).getString("type") == "hello" }.getOrDefault(false) }
                if (k == null) {
                    write(ByteArray(0))
                    return
                }
                known.addIfAbsent(k.encode())
                key = k
                sessions += this
                send(state())
                while (true) {
                    apply(JSONObject(String(k.open(read()))))
                    push()
                }
            } catch (e: Exception) {
                // the phone went away
            } finally {
                sessions -= this
                close()
            }
        }

        fun send(msg: JSONObject) = runCatching { write(key!!.seal(msg.toString().toByteArray())) }

        private fun read(): ByteArray = ByteArray(input.readInt()).also { input.readFully(it) }

        private fun write(frame: ByteArray) = synchronized(output) {
            output.writeInt(frame.size)
            output.write(frame)
            output.flush()
        }

        fun close() {
            runCatching { closer.close() }
        }
    }
}
