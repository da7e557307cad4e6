// Stand-in del server degli aggiornamenti per test e avvio: feed e APK su 127.0.0.1.
package info.bais.persona.stubs

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress

import org.json.JSONObject

class ServerAggiornamenti(version: String, notes: String, apk: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    val feed = "$base/update.json"

    init {
        val json = JSONObject().put("version", version).put("notes", notes)
            .put("size", apk.length()).put("url", "$base/persona.apk").toString()
        for ((percorso, corpo) in mapOf("/update.json" to json.toByteArray(), "/persona.apk" to apk.readBytes())) {
            server.createContext(percorso) {
                it.sendResponseHeaders(200, corpo.size.toLong())
                it.responseBody.use { out -> out.write(corpo) }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
