/*
 * Runs one background Run thread that tries routes to the glasses in rounds. When paired, the
 * stored last route goes first; after it comes either the typed TCP address, or bonded Bluetooth
 * devices followed by Wi-Fi service discovery. Each route gives a Conn whose frames are a 4-byte
 * length followed by the bytes. The Run sends a sealed hello and treats an empty reply as refusal
 * and an openable reply as the first message, then reads until the stream fails. begin stops the
 * previous Run before starting one, and send hands writes for the current session to a single
 * writer thread.
 */
package com.qualerix.livetranslate.link

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import org.json.JSONObject
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The phone's end of the encrypted direct link to the glasses: finds them by a typed address,
 * over Bluetooth or on the same Wi-Fi, opens with a sealed hello and then exchanges sealed JSON
 * messages, one length-prefixed frame each. [listener] is called from the link's own thread.
 */
class LinkClient(context: Context, private val store: PhoneLinkStore, private val listener: Listener) {

    /**
     * Every callback runs on the Run thread, not the caller's; onFatal comes at most once per Run,
     * because refused sets stopped.
     */
    interface Listener {
        fun onStatus(text: String)
        fun onConnected(via: String)
        fun onDisconnected()
        fun onMessage(msg: JSONObject)
        fun onFatal(reason: String, text: String)
    }

    private val app = context.applicationContext
    /**
     * One thread, so frames queued by send leave in the order send was called.
     */
    private val writer = Executors.newSingleThreadExecutor()

    /**
     * Volatile because send reads it on the caller's thread while begin and stop replace it.
     */
    @Volatile private var run: Run? = null

    /** Reconnects with the stored pairing, last route first; does nothing without one. */
    fun start() {
        // A missing pairing returns before begin, so a Run already going is left running.
        begin(Run(store.pairing ?: return, paired = true, address = ""))
    }

    /** Pairs with the glasses showing [code]: at [address] when one is given, else by searching. */
    fun start(code: String, address: String) {
        // paired=false keeps the stored last route out of the rounds until this code is accepted;
        // trimming turns a blank address into the search routes.
        begin(Run(Pairing.fromCode(code), paired = false, address = address.trim()))
    }

    private fun begin(next: Run) {
        // stop cancels the old Run but does not wait for its thread to finish.
        stop()
        run = next
        next.start()
    }

    /** Ends the current try or session. */
    fun stop() {
        run?.cancel()
        run = null
    }

    /** Stops and releases the link for good. */
    fun close() {
        stop()
        writer.shutdown()
    }

    /** False when not connected; the write itself happens on the link's writer thread. */
    fun send(msg: JSONObject): Boolean {
        // No Run, or no session yet or between retries, gives false without queueing anything.
        val r = run ?: return false
        val c = r.session ?: return false
        // The session is captured now; if it drops before the task runs, the write throws and the
        // catch closes it, which Conn.close tolerates.
        writer.execute {
            try {
                c.write(r.pairing.seal(msg.toString().toByteArray()))
            } catch (e: IOException) {
                c.close()
            }
        }
        return true
    }

    /** One stream pair to the glasses, reached by [route]. */
    private class Conn(
        input: InputStream,
        output: OutputStream,
        private val closer: Closeable,
        val route: String,
        val via: String,
    ) {
        private val input = DataInputStream(input)
        private val output = DataOutputStream(output)

        /**
         * Synchronized on the stream so the length and body of two frames cannot interleave.
         */
        fun write(frame: ByteArray) = synchronized(output) {
            output.writeInt(frame.size)
            output.write(frame)
            output.flush()
        }

        /**
         * Blocks until a 4-byte big-endian length and exactly that many bytes arrive; end of
         * stream throws. A zero length yields an empty array, which attempt takes as refusal.
         */
        fun read(): ByteArray = ByteArray(input.readInt()).also { input.readFully(it) }

        fun close() {
            // Closing the socket also ends a read blocked on the Run thread; this is how cancel
            // and a failed write end a session.
            runCatching { closer.close() }
        }
    }

    /** Rounds of tries with one pairing until stopped or refused. */
    private inner class Run(val pairing: Pairing, var paired: Boolean, val address: String) : Thread("link") {
        @Volatile var stopped = false
        @Volatile var session: Conn? = null
        /**
         * The socket most recently created, kept so cancel can close it while connect or read is
         * blocking.
         */
        @Volatile private var opening: Closeable? = null

        init {
            // A daemon thread does not keep the process alive.
            isDaemon = true
        }

        fun cancel() {
            stopped = true
            // Closing unblocks connect or read; interrupt ends the retry sleep or the discovery
            // wait.
            runCatching { opening?.close() }
            interrupt()
        }

        override fun run() {
            while (!stopped) {
                val routes = listOfNotNull(store.lastRoute.takeIf { paired && it.isNotEmpty() }) +
                    if (address.isNotEmpty()) listOf(TCP + address) else listOf(BLUETOOTH, WIFI)
                // a route that answered ends the round: the session ran, or the glasses refused
                val answered = routes.distinct().any { !stopped && attempt(it) }
                // An answered round loops with no sleep, so a dropped session is retried at once;
                // after a refusal stopped is set and the loop exits.
                if (stopped || answered) continue
                listener.onStatus("안경을 찾지 못했어요 · 잠시 후 다시 찾습니다")
                try {
                    // Only cancel interrupts this thread, so the Run ends.
                    sleep(RETRY_MS)
                } catch (e: InterruptedException) {
                    return
                }
            }
        }

        private fun attempt(route: String): Boolean {
            val conn = when {
                route == BLUETOOTH -> bluetooth()
                // A null adapter gives a null device, which device turns into a failed route.
                route.startsWith(BT) -> device(adapter()?.getRemoteDevice(route.removePrefix(BT)))
                route == WIFI -> discover()?.let { tcp(it) }
                else -> tcp(route.removePrefix(TCP))
            } ?: return false
            try {
                conn.write(pairing.seal(HELLO.toByteArray()))
                val answer = conn.read()
                // An empty frame counts as refusal; returning true ends the round.
                if (answer.isEmpty()) {
                    refused()
                    return true
                }
                // A reply that fails to open or is not JSON throws while session is still null, so
                // the route counts as failed, not refused.
                val first = JSONObject(String(pairing.open(answer)))
                // A cancel during the hello leaves the store untouched.
                if (stopped) return true
                // Stored only now, after a reply opened under this key.
                store.pairing = pairing
                store.lastRoute = conn.route
                paired = true
                // Setting session lets send work and marks later exceptions as drops rather than
                // failed routes.
                session = conn
                listener.onConnected(conn.via)
                listener.onMessage(first)
                // Runs until read or open throws, so a frame that fails to open also ends the
                // session.
                while (true) listener.onMessage(JSONObject(String(pairing.open(conn.read()))))
            } catch (e: Exception) {
                // closed before an answer: this route failed; after one: the session dropped
                if (session == null) return false
                // No onDisconnected after a cancel, so a user stop shows no drop.
                if (!stopped) listener.onDisconnected()
                return true
            } finally {
                // Runs on every exit, including the refusal and stopped returns, so send sees no
                // session and the socket is closed.
                session = null
                conn.close()
            }
        }

        private fun refused() {
            stopped = true
            // With a stored pairing, a refusal means it is no longer accepted, so both stored
            // values are cleared; a new code stores nothing and only reports a bad code.
            if (paired) {
                store.pairing = null
                store.lastRoute = ""
                listener.onFatal("unpaired", "안경이 이 폰을 모릅니다 · 코드로 다시 연결하세요")
            } else {
                listener.onFatal("badCode", "코드가 맞지 않습니다 · 안경에 보이는 코드를 확인하세요")
            }
        }

        private fun <T : Closeable> opening(c: T): T = c.also { opening = it }

        private fun tcp(spec: String): Conn? = try {
            val i = spec.lastIndexOf(':')
            val port = if (i >= 0) spec.substring(i + 1).toIntOrNull() else null
            val host = if (port != null) spec.substring(0, i) else spec
            listener.onStatus("$host 에 연결 중…")
            val s = opening(Socket())
            s.connect(InetSocketAddress(host, port ?: PORT), CONNECT_MS)
            Conn(s.getInputStream(), s.getOutputStream(), s, "$TCP$host:${port ?: PORT}", "wifi")
        } catch (e: Exception) {
            null
        }

        private fun adapter(): BluetoothAdapter? {
            // From API 31, without BLUETOOTH_CONNECT the Bluetooth routes just fail instead of
            // throwing.
            if (Build.VERSION.SDK_INT >= 31 && app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED
            ) return null
            return app.getSystemService(BluetoothManager::class.java)?.adapter
        }

        private fun bluetooth(): Conn? {
            val adapter = adapter() ?: return null
            listener.onStatus("블루투스로 찾는 중…")
            // Tries bonded devices in turn with the same service UUID, and the first that connects
            // wins; stopped is checked between devices because each connect can block.
            for (d in adapter.bondedDevices.orEmpty()) {
                if (stopped) return null
                device(d)?.let { return it }
            }
            return null
        }

        private fun device(d: BluetoothDevice?): Conn? = try {
            // d!! turns a null device into an exception, caught below as a failed route.
            val s = opening(d!!.createRfcommSocketToServiceRecord(SERVICE_UUID))
            s.connect()
            Conn(s.inputStream, s.outputStream, s, BT + d.address, "bluetooth")
        } catch (e: Exception) {
            null
        }

        /** "host:port" of the first glasses service resolved on this network, or null. */
        private fun discover(): String? {
            val nsd = app.getSystemService(NsdManager::class.java) ?: return null
            listener.onStatus("같은 Wi-Fi에서 찾는 중…")
            val found = LinkedBlockingQueue<String>()
            // Allows one resolve at a time; it is reset only on failure, so after a success later
            // finds are ignored.
            val resolving = AtomicBoolean()
            val resolve = object : NsdManager.ResolveListener {
                override fun onServiceResolved(info: NsdServiceInfo) {
                    found.offer("${info.host.hostAddress}:${info.port}")
                }
                override fun onResolveFailed(info: NsdServiceInfo, error: Int) = resolving.set(false)
            }
            val discovery = object : NsdManager.DiscoveryListener {
                override fun onServiceFound(info: NsdServiceInfo) {
                    if (resolving.compareAndSet(false, true)) nsd.resolveService(info, resolve)
                }
                override fun onServiceLost(info: NsdServiceInfo) {}
                override fun onDiscoveryStarted(type: String) {}
                override fun onDiscoveryStopped(type: String) {}
                override fun onStartDiscoveryFailed(type: String, error: Int) {}
                override fun onStopDiscoveryFailed(type: String, error: Int) {}
            }
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery)
            return try {
                // Waits up to DISCOVERY_MS for the first resolved address; an interrupt from
                // cancel gives null.
                found.poll(DISCOVERY_MS, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                null
            } finally {
                // Discovery is stopped on every exit.
                runCatching { nsd.stopServiceDiscovery(discovery) }
            }
        }
    }

    companion object {
        /** The glasses' RFCOMM service and their Wi-Fi service type. */
        val SERVICE_UUID: UUID = UUID.fromString("7c3e5a10-4f2b-4d8e-9a61-2b7d0c95e4f1")
        const val SERVICE_TYPE = "_livetranslate._tcp."
        /** Used when a typed address has no port. */
        const val PORT = 47310

        /**
         * Sealed like every other frame, so even the hello never crosses in the clear.
         */
        private const val HELLO = """{"type":"hello"}"""
        private const val TCP = "tcp:"
        private const val BT = "bt:"
        private const val BLUETOOTH = "bluetooth"
        private const val WIFI = "wifi"
        private const val CONNECT_MS = 4000
        private const val DISCOVERY_MS = 5000L
        /**
         * Pause only after a round where no route answered.
         */
        private const val RETRY_MS = 3000L
    }
}
