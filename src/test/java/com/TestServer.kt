package com

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * A local HTTP server for a test: each path answers 200 with its body, others 404. A [live] path
 * sends its body and then holds the connection open, as a radio stream that is still on air.
 */
class TestServer(private val bodies: Map<String, ByteArray>, private val live: Set<String> = emptySet()) : AutoCloseable {
    private val closing = CountDownLatch(1)
    /**
     * Port 0 lets the system pick a free port; url reads back the one chosen.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Each held live connection keeps a thread, so the pool must grow. Daemon threads don't
        // keep the JVM alive.
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = bodies[path]
            // A length of 0 sends the body chunked with no set end. -1 sends no body, used for the
            // 404.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (path in live) 0 else body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out ->
                body?.let { out.write(it) }
                out.flush()
                // Holds the connection open until close.
                if (path in live) closing.await()
            }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() {
        // Releases the held live handlers before stopping, so the stop doesn't wait on them.
        closing.countDown()
        server.stop(0)
    }
}

/** A mono 16-bit PCM WAV file of [seconds] of a tone, whose header announces [announced] seconds. */
fun wav(seconds: Int, announced: Int = seconds, rate: Int = 8000): ByteArray {
    // Alternates 20 bytes of 40 with 20 of -40, a square wave every 20 samples: 400 Hz at 8000 Hz.
    val data = ByteArray(seconds * rate * 2) { if (it % 40 < 20) 40 else -40 }
    val out = ByteArrayOutputStream()
    DataOutputStream(out).apply {
        // WAV is little-endian, while DataOutputStream writes big-endian, so values are
        // byte-reversed.
        fun int(v: Int) = writeInt(Integer.reverseBytes(v))
        fun short(v: Int) = writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
        // The RIFF size is 36 plus the data size. wav(10, 3600) announces 57,600,000 data bytes
        // but sends 160,000.
        writeBytes("RIFF"); int(36 + announced * rate * 2); writeBytes("WAVEfmt ")
        // The fields are: chunk size 16, PCM format 1, one channel, sample rate, byte rate, block
        // align 2, and 16 bits.
        int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
        writeBytes("data"); int(announced * rate * 2); write(data)
    }
    return out.toByteArray()
}
