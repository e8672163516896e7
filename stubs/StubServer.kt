/*
 * Stand-in for the CaldaZo backend server, which can't be had here. A small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the paths of network/QwestApi.kt from state held in memory,
 * seeded from stubs/seed.json; every answer is computed from that state and the request. It also
 * stands in for the mail service (mails are printed to the console) and for Google Play's purchase
 * check (a purchase token counts as paid only after a test marked it so). Tests: StubBackend.start();
 * by hand: see README.md ("Stand-ins (stubs/)", "The backend").
 */
package com.caldazo.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** Entry point for tests and for [main]. All handlers run under this object's lock. */
object StubBackend {
    var server: HttpServer? = null
        private set
    var baseUrl = ""
        private set
    lateinit var state: StubState
        private set
    var log = false

    /** Once per JVM: starts on 127.0.0.1:[port] (0: a free one), sets System property caldazo.baseUrl, returns it. */
    @Synchronized
    fun start(port: Int = 0): String {
        server?.let { return baseUrl }
        reset()
        val router = Router().apply { accountRoutes(); playRoutes(); builderRoutes() }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { router.handle(it) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        http.start()
        server = http
        baseUrl = "http://127.0.0.1:${http.address.port}/"
        System.setProperty("caldazo.baseUrl", baseUrl)
        return baseUrl
    }

    /** Reseeds all state from the seed file (system property caldazo.stubSeed, default stubs/seed.json). */
    @Synchronized
    fun reset() {
        val file = File(System.getProperty("caldazo.stubSeed", "stubs/seed.json"))
        state = gson.fromJson(file.readText(), StubState::class.java)
    }

    /** The code of the last password-reset mail sent to the account (username or email), if any. */
    @Synchronized
    fun lastResetCode(account: String): String? {
        val email = state.findUser(account)?.email ?: account
        return state.mails.lastOrNull { it.to.equals(email, true) && it.code != null }?.code
    }

    /** The last mail sent to an address (the stand-in's mail outbox). */
    @Synchronized
    fun lastMailTo(email: String): Mail? = state.mails.lastOrNull { it.to.equals(email, true) }

    /** Plays Google Play's part: the purchase token is now paid for the given product. */
    @Synchronized
    fun markGooglePurchasePaid(purchaseToken: String, productId: String) {
        state.googlePaid[purchaseToken] = productId
    }

    /** Revokes an access token, as a server-side sign-out would. */
    @Synchronized
    fun revokeToken(token: String) {
        state.tokens.remove(token)
    }
}

/** Runs the stand-in as a program: port from the first argument or -Dcaldazo.stubPort (default 5000). */
fun main(args: Array<String>) {
    StubBackend.log = true
    val url = StubBackend.start((args.firstOrNull() ?: System.getProperty("caldazo.stubPort", "5000")).toInt())
    println("CaldaZo stand-in backend serving $url (seed: stubs/seed.json); Ctrl+C stops it")
    Thread.currentThread().join()
}

class HttpError(val status: Int, message: String, val extra: Map<String, Any?> = emptyMap()) : RuntimeException(message)

class Reply(val status: Int, val body: Any?, val type: String = "application/json; charset=utf-8")

/** One request: path arguments, query, JSON body and the signed-in user. */
class Call(private val ex: HttpExchange, val args: List<String>) {
    val state get() = StubBackend.state
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { part -> part.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it.getOrElse(1) { "" } } }
    val body: JsonObject by lazy {
        val text = ex.requestBody.readBytes().decodeToString()
        if (text.isBlank()) JsonObject()
        else runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { throw HttpError(400, "The request body is not valid JSON.") }
    }
    val token: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
    val viewer: User? by lazy { token?.let { state.tokens[it] }?.let { id -> state.user(id) } }
    val user: User get() = viewer ?: throw HttpError(401, "Sign in to continue.")

    fun id(i: Int = 0): Int = args[i].toIntOrNull() ?: throw HttpError(404, "Not found.")
    private fun el(k: String): JsonElement? = body.get(k)?.takeUnless { it.isJsonNull }
    private fun <T> read(k: String, f: (JsonElement) -> T): T? =
        el(k)?.let { runCatching { f(it) }.getOrElse { throw HttpError(400, "$k has the wrong type.", details(listOf("$k has the wrong type."))) } }
    fun str(k: String): String? = read(k) { it.asString }?.trim()
    fun text(k: String, label: String = k): String = str(k)?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "$label is required.", details(listOf("$label is required.")))
    fun int(k: String): Int? = read(k) { it.asInt }
    fun dbl(k: String): Double? = read(k) { it.asDouble }
    fun bool(k: String): Boolean = read(k) { it.asBoolean } ?: false
    fun ints(k: String): MutableList<Int> = read(k) { e -> e.asJsonArray.map { it.asInt }.toMutableList() } ?: mutableListOf()
}

fun details(list: List<String>) = mapOf("details" to list)

/** Matches "METHOD path" patterns where {} is one path segment; the first registered match wins. */
class Router {
    private class Route(val method: String, val regex: Regex, val handler: Call.() -> Any?)
    private val routes = mutableListOf<Route>()

    fun get(path: String, h: Call.() -> Any?) = add("GET", path, h)
    fun post(path: String, h: Call.() -> Any?) = add("POST", path, h)
    fun put(path: String, h: Call.() -> Any?) = add("PUT", path, h)
    fun delete(path: String, h: Call.() -> Any?) = add("DELETE", path, h)
    private fun add(method: String, path: String, h: Call.() -> Any?) {
        routes += Route(method, Regex(path.replace("{}", "([^/]+)")), h)
    }

    fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        val reply = try {
            val matching = routes.filter { it.regex.matches(path) }
            val route = matching.firstOrNull { it.method == ex.requestMethod }
                ?: throw HttpError(if (matching.isEmpty()) 404 else 405, if (matching.isEmpty()) "Not found." else "Method not allowed.")
            val args = route.regex.matchEntire(path)!!.groupValues.drop(1)
            when (val out = synchronized(StubBackend) { route.handler(Call(ex, args)) }) {
                is Reply -> out
                Unit, null -> Reply(204, null)
                else -> Reply(200, out)
            }
        } catch (e: HttpError) {
            Reply(e.status, mapOf("error" to e.message, "message" to e.message) + e.extra)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, mapOf("error" to "Internal server error.", "message" to "Internal server error."))
        }
        if (StubBackend.log) println("${ex.requestMethod} /$path -> ${reply.status}")
        val bytes = when (val b = reply.body) { null -> ByteArray(0); is String -> b.toByteArray(); else -> gson.toJson(b).toByteArray() }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.status == 204) -1 else bytes.size.toLong())
        ex.responseBody.use { if (reply.status != 204) it.write(bytes) }
    }
}
