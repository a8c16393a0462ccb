// Stand-in for Wikipedia's public REST summary endpoint
// (`https://en.wikipedia.org/api/rest_v1/page/summary/{title}`), which WikipediaSource queries and
// which can't be reached here. A JDK HttpServer on 127.0.0.1 answers `GET .../page/summary/{title}`
// from the articles in `wikipedia-articles.json` beside this file, in the endpoint's JSON shape
// (title, extract, content_urls), and 404 for a title it doesn't hold. `start()` points the app at
// it through the `ncsk.wikipedia.url` system property.
package eu.elderex.launcher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class StubWikipediaServer private constructor(private val server: HttpServer) {

    fun stop() {
        System.clearProperty(PROPERTY)
        server.stop(0)
    }

    companion object {
        const val PROPERTY = "ncsk.wikipedia.url"
        private const val PATH = "/api/rest_v1/page/summary/"

        fun start(data: File = File("stubs/wikipedia-articles.json")): StubWikipediaServer {
            // title -> extract, as the data file lists them.
            val articles = JSONArray(data.readText()).let { list ->
                (0 until list.length()).associate { i ->
                    val a = list.getJSONObject(i)
                    a.getString("title") to a.getString("extract")
                }
            }
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext(PATH) { exchange -> answer(exchange, articles) }
            server.start()
            System.setProperty(PROPERTY, "http://127.0.0.1:${server.address.port}$PATH")
            return StubWikipediaServer(server)
        }

        private fun answer(exchange: HttpExchange, articles: Map<String, String>) {
            val raw = exchange.requestURI.rawPath.removePrefix(PATH)
            // MediaWiki titles: underscores are spaces, the first letter is always upper case.
            val title = URLDecoder.decode(raw, "UTF-8").replace('_', ' ').trim()
                .replaceFirstChar { it.uppercaseChar() }
            val extract = articles[title]
            val (status, body) = if (exchange.requestMethod != "GET") {
                405 to JSONObject().put("title", "Method not allowed")
            } else if (extract == null) {
                404 to JSONObject().put("type", "https://mediawiki.org/wiki/HyperSwitch/errors/not_found")
                    .put("title", "Not found.").put("detail", "Page or revision not found.")
            } else {
                val page = "https://en.wikipedia.org/wiki/" + title.replace(' ', '_')
                200 to JSONObject()
                    .put("type", "standard")
                    .put("title", title)
                    .put("extract", extract)
                    .put("content_urls", JSONObject()
                        .put("desktop", JSONObject().put("page", page))
                        .put("mobile", JSONObject().put("page", page.replace("en.wikipedia", "en.m.wikipedia"))))
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
