// Replacement of the backend server (OkHttpUtils.BASE_URL) and of the events hosts
// (SSEvent.hosts), on a loopback port. Answers are computed from the request and the data file
// stubs/backend.json, wrapped the way OkHttpUtils.FastCallBack reads them: {"status","info","d"}
// as the "content" string of a JSON object, byte-pair swapped, base64, with a ctrcode header.
package fast.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Collections

class Backend(dataFile: File = File("stubs/backend.json")) {
    val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    /** The JSON arrays posted to /messure/, in order. */
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/see/") { reply(it) { groups() } }
        server.createContext("/api/v1/fool/") { ex ->
            reply(ex) { query -> items().find { it["n_id"].asString == query["nwId"] }?.let { userInfo(it) } }
        }
        server.createContext("/api/v1/clever/") { reply(it) { JsonArray().apply { items().forEach { add(userInfo(it)) } } } }
        server.createContext("/messure/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            events.add(body)
            println("[events] $body")
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun items(): List<JsonObject> =
        data["groups"].asJsonArray.flatMap { g -> g.asJsonObject["nw"].asJsonArray.map { it.asJsonObject } }

    // The groups with their items, without the items' accounts.
    private fun groups() = data["groups"].deepCopy().asJsonArray.onEach { g ->
        g.asJsonObject["nw"].asJsonArray.forEach { it.asJsonObject.remove("accNumbers"); it.asJsonObject.remove("ld") }
    }

    private fun userInfo(item: JsonObject) = JsonObject().apply {
        addProperty("target", item["ip_arr"].asJsonArray[0].asString)
        addProperty("show", item["n_show"].asString)
        add("ld", item["ld"])
        add("accNumbers", item["accNumbers"])
        add("rtId", item["n_id"])
    }

    // Old app versions are told to update (31004), banned country codes get 31070, a missing
    // answer gets status 1.
    private fun reply(ex: HttpExchange, answer: (Map<String, String>) -> JsonElement?) {
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val envelope = JsonObject()
        val d: JsonElement? = when {
            older(query["ver"] ?: ex.requestHeaders.getFirst("ver") ?: "", data["minVersion"].asString) -> {
                envelope.addProperty("status", 31004); data["update"]
            }
            data["bannedCtrcodes"].asJsonArray.any { it.asString == query["ctrcode"] } -> {
                envelope.addProperty("status", 31070); JsonNull.INSTANCE
            }
            else -> answer(query).also { envelope.addProperty("status", if (it == null) 1 else 0) }
        }
        envelope.addProperty("info", if (d == null) "not found" else "")
        envelope.add("d", d ?: JsonNull.INSTANCE)
        val content = JsonObject().apply { addProperty("content", Gson().toJson(envelope)) }
        val body = Base64.getEncoder().encode(swap(content.toString().toByteArray()))
        ex.responseHeaders.add("ctrcode", data["ctrcode"].asString)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun older(version: String, min: String): Boolean {
        val a = version.split(".").map { it.toIntOrNull() ?: 0 }
        val b = min.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }

    companion object {
        /** One replacement for the whole JVM (tests and the start). */
        val shared: Backend by lazy { Backend().start() }

        /** Each byte in 11..126 trades places with its odd/even neighbour; its own inverse. */
        fun swap(bytes: ByteArray) = ByteArray(bytes.size) { i ->
            val b = bytes[i].toInt()
            (if (b in 11..126) (if (b % 2 == 1) b + 1 else b - 1) else b).toByte()
        }
    }
}
