/*
 * Fakes the network for the tests. OkHttp traffic goes through Net.clientOverride to one
 * MockWebServer acting as an HTTPS proxy, and jvmProxy can send HttpURLConnection there too.
 * handler is the only per-test state. The server and client are built lazily on first use and then
 * shared for the rest of the run.
 */
package com.syvitra.shiying

import android.os.Looper
import java.net.InetSocketAddress
import java.net.Proxy
import javax.net.ssl.HttpsURLConnection
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: the remote sites, served by one local MockWebServer that is the HTTPS proxy for
 * every host (CONNECT, then TLS with a test certificate). The app reaches it through its own
 * settings: Net.clientOverride and, for HttpURLConnection users, the JVM proxy properties.
 * Each test sets [handler], which sees the request's Host header and path.
 */
object TestNet {
    /**
     * One self-made certificate is both the server identity and, through clientCerts, the only
     * trusted root.
     */
    private val cert = HeldCertificate.Builder().commonName("shiying-test").build()
    private val serverCerts = HandshakeCertificates.Builder().heldCertificate(cert).build()
    val clientCerts: HandshakeCertificates =
        HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()

    /**
     * Volatile because the server's dispatcher thread reads it while test threads assign it; the
     * default answers 404.
     */
    @Volatile var handler: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }

    val server: MockWebServer by lazy {
        MockWebServer().apply {
            // The true flag makes the server a tunnelling proxy: CONNECT arrives in plain text and
            // TLS starts afterwards.
            useHttps(serverCerts.sslSocketFactory(), true)
            // Off, so the tunnel carries plain HTTP/1.1.
            protocolNegotiationEnabled = false
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.method == "CONNECT") MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                    else handler(request)
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            }
            start()
        }
    }

    private val client: OkHttpClient by lazy {
        Net.build(OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", server.port)))
            .sslSocketFactory(clientCerts.sslSocketFactory(), clientCerts.trustManager)
            .hostnameVerifier { _, _ -> true })
    }

    /** Points the app's OkHttp clients at the local server and answers with [h]. */
    fun install(h: (RecordedRequest) -> MockResponse) {
        handler = h
        // The override is global and not reset here, so later tests keep this client until they
        // install their own handler.
        Net.clientOverride = client
    }

    /** Also routes HttpURLConnection (Updater, the engine's updater) through the local server. */
    fun jvmProxy(on: Boolean) {
        if (on) {
            // Reinstalls the current handler so OkHttp also uses the local server. Turning off
            // clears only the proxy properties; the default SSL factory and hostname verifier stay
            // set.
            install(handler)
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", server.port.toString())
            HttpsURLConnection.setDefaultSSLSocketFactory(clientCerts.sslSocketFactory())
            HttpsURLConnection.setDefaultHostnameVerifier { _, _ -> true }
        } else {
            System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort")
        }
    }

    fun html(body: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "text/html; charset=utf-8").setBody(body)

    fun redirect(to: String) = MockResponse().setResponseCode(302).setHeader("Location", to)

    /**
     * Host header without its port, e.g. "m.test:443" gives m.test; a missing header gives an
     * empty string.
     */
    fun host(r: RecordedRequest): String = r.getHeader("Host").orEmpty().substringBefore(':')

    /** Runs the main looper until [cond] holds, as the app's background work posts back to it. */
    fun waitUntil(timeoutMs: Long = 30_000, cond: () -> Boolean) {
        // Each round idles the main looper, checks cond, then the deadline, so a condition met in
        // the last idle still passes; the 20 ms sleep lets background threads progress.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }
}
