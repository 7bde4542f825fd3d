/*
 * Stand-in for the staff portal at https://portal.example, which can't be had here. A small HTTP server on
 * 127.0.0.1 (a free port): GET /app-version answers {"version", "apk_url"} from the values it is given, any
 * other GET serves the file at that path in the folder it is given, or 404. route() sends this JVM's
 * https://portal.example requests to it; the app's URLs stay as written.
 */
package portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class PortalStandIn(
    @Volatile var version: String,
    @Volatile var apkUrl: String,
    val files: File
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Paths of the requests answered, in order. */
    val served = CopyOnWriteArrayList<String>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val file = File(files, path)
        val body = when {
            exchange.requestMethod != "GET" -> null
            path == "/app-version" ->
                JSONObject().put("version", version).put("apk_url", apkUrl).toString().toByteArray()
            file.isFile -> file.readBytes()
            else -> null
        }
        served += path
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", if (path == "/app-version") "application/json"
            else URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** Sends this JVM's https://portal.example requests to this stand-in, as plain HTTP on loopback. */
    fun route() {
        routed = this
        synchronized(PortalStandIn::class.java) {
            if (!installed) {
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") PortalHandler else null }
                installed = true
            }
        }
    }

    private object PortalHandler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            val portal = routed
            if (url.host != "portal.example" || portal == null) {
                throw IOException("No network here but the portal stand-in: ${url.host}")
            }
            return URL("http", "127.0.0.1", portal.port, url.file).openConnection()
        }
    }

    companion object {
        @Volatile private var routed: PortalStandIn? = null
        private var installed = false
    }
}
