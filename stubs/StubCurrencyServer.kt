// Stand-in for the Frankfurter exchange-rate API (`https://api.frankfurter.dev/v1/latest?base=EUR`),
// which Currencies fetches and which can't be reached here. A JDK HttpServer on 127.0.0.1 answers
// `GET /v1/latest?base=XXX` with the latest rates for that base, in the API's JSON shape
// (amount, base, date, rates), worked out from the EUR rates in `currency-rates.json` beside this
// file; an unknown base answers 404. `start()` points the app at it through the
// `ncsk.currencies.url` system property.
package eu.elderex.launcher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject

class StubCurrencyServer private constructor(private val server: HttpServer) {

    fun stop() {
        System.clearProperty(PROPERTY)
        server.stop(0)
    }

    companion object {
        const val PROPERTY = "ncsk.currencies.url"
        private const val PATH = "/v1/latest"

        fun start(data: File = File("stubs/currency-rates.json")): StubCurrencyServer {
            val json = JSONObject(data.readText())
            val date = json.getString("date")
            // Units of each currency for one euro; the euro itself is 1.
            val eur = json.getJSONObject("rates").let { r -> r.keys().asSequence().associateWith { r.getDouble(it) } } +
                ("EUR" to 1.0)
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext(PATH) { exchange -> answer(exchange, date, eur) }
            server.start()
            System.setProperty(PROPERTY, "http://127.0.0.1:${server.address.port}$PATH")
            return StubCurrencyServer(server)
        }

        private fun answer(exchange: HttpExchange, date: String, eur: Map<String, Double>) {
            val base = exchange.requestURI.query.orEmpty().split('&')
                .firstOrNull { it.startsWith("base=") }?.substringAfter('=')?.uppercase() ?: "EUR"
            val perEur = eur[base]
            val (status, body) = if (perEur == null) {
                404 to JSONObject().put("message", "not found")
            } else {
                val rates = JSONObject()
                // One unit of the base buys rate[c] / rate[base] of c.
                eur.filterKeys { it != base }.toSortedMap().forEach { (code, rate) -> rates.put(code, rate / perEur) }
                200 to JSONObject().put("amount", 1.0).put("base", base).put("date", date).put("rates", rates)
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
