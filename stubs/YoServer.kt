// Stand-in for the yo server: serves the location infos (locations/<id>.json) and the showcase
// version of a data folder (stubs/data) on this machine.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object YoServer {
    fun start(port: Int, dataDir: File): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            val file = File(dataDir, exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else ByteArray(0)
            exchange.sendResponseHeaders(if (file.isFile) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }
}

fun main(args: Array<String>) {
    val server = YoServer.start(args.firstOrNull()?.toInt() ?: 8077, File("stubs/data"))
    println("yo server stand-in on http://localhost:" + server.address.port)
}
