// Stand-in for the broker's servers: the server directory and the REST server on the JDK's
// HttpServer, quotes and account events published on Redis, and main().
package com.lanredor.broker

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import redis.clients.jedis.JedisPool
import redis.clients.jedis.JedisPoolConfig

/**
 * Serves GET {directoryUrl}servers and the REST API under {restUrl}; publishes quotes on
 * `messageQueue` every tick and account events on `clients_reflection`.
 */
class Broker private constructor(host: String, httpPort: Int, redisHost: String, redisPort: Int, tickMillis: Long) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    // Jedis sends AUTH "" for the empty password, as the app does; run.sh configures Redis for it.
    private val pool = JedisPool(JedisPoolConfig(), redisHost, redisPort, 5000, "", false)
    /**
     * A publish that fails, as when Redis is down, is only printed to stderr, so the HTTP reply
     * still goes out.
     */
    val market = Market { channel, message ->
        try { pool.resource.use { it.publish(channel, message) } } catch (e: Exception) { System.err.println("publish: $e") }
    }
    private val http: HttpServer = HttpServer.create(InetSocketAddress(host, httpPort), 0)
    val directoryUrl = "http://$host:${http.address.port}/directory/"
    val restUrl = "http://$host:${http.address.port}/api/"

    /** The directory's one server. redisPW is not empty, so the app keeps the Redis URL; the app's
     *  DES key "" decrypts nothing, so it authenticates with "", which the Redis of run.sh accepts. */
    private val server = mapOf("companyName" to "Demo Broker", "serverUrl" to restUrl, "redisUrl" to "$redisHost:$redisPort",
        "redisPW" to "AAAAAAAAAAA=", "demoParentUserID" to "1", "officeAsGroup" to true, "companyEmail" to "support@example.com")
    private val ticker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    init {
        http.createContext("/") { exchange ->
            val (code, body) = try {
                200 to synchronized(market) { route(exchange) }
            } catch (e: Fail) {
                // A refused call answers with its Fail code and a body holding only a message. Any
                // other exception becomes a 400 carrying the exception text.
                e.code to mapOf("message" to e.message)
            } catch (e: Exception) {
                400 to mapOf("message" to "Bad request: $e")
            }
            val bytes = gson.toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        ticker.scheduleAtFixedRate({
            try {
                // Prices come from the market's own random walk on this timer, not from a feed.
                // Each tick's JSON list goes to the messageQueue channel.
                market.publish("messageQueue", gson.toJson(synchronized(market) { market.tick() }))
            } catch (e: Exception) {
                System.err.println("tick: $e")
            }
        }, tickMillis, tickMillis, TimeUnit.MILLISECONDS)
    }

    private fun route(exchange: HttpExchange): Any? = with(market) {
        val uri = exchange.requestURI
        val parts = uri.path.trim('/').split('/')
        val query = uri.rawQuery?.split('&')?.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }.orEmpty()
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val b = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val id = parts.getOrElse(2) { "" }
        // Digit-only path segments become "#" in the route key, so "GET /api/users/1001/positions"
        // matches "GET api/users/#/positions". The id itself is read from the third segment.
        when (val key = exchange.requestMethod + " " + parts.joinToString("/") { if (it.isNotEmpty() && it.all(Char::isDigit)) "#" else it }) {
            "GET directory/servers" -> listOf(server)
            "POST api/login" -> login(b)
            "POST api/logout" -> logout(token)
            "POST api/signup" -> signUp(b)
            "POST api/verify-email" -> verifyEmail(b)
            "POST api/resend-token" -> resendToken(query["email"].orEmpty())
            else -> {
                val login = session(token)
                when (key) {
                    "POST api/device-token" -> deviceToken(login, b)
                    "POST api/accept-terms" -> acceptTerms(login)
                    "POST api/change-password" -> changePassword(login, b)
                    "GET api/users" -> users(login)
                    "GET api/symbols" -> symbolsReply()
                    "GET api/users/#/financial-standing" -> financialStanding(account(login, id))
                    "GET api/currency-policies/#" -> currencyPolicy(id)
                    "GET api/generic-policies/#/#" -> genericPolicy(parts[3])
                    "GET api/users/#/positions" -> positionsOf(account(login, id))
                    "GET api/users/#/entry-orders" -> entryOrdersOf(account(login, id))
                    "GET api/users/#/sltp-orders" -> sltpOrdersOf(account(login, id))
                    "POST api/positions" -> newMarket(login, b)
                    "POST api/positions/close" -> closeMarket(login, b)
                    "POST api/positions/close-by-hedge" -> closeByHedge(login, b)
                    "POST api/entry-orders" -> newEntry(login, b)
                    "PUT api/entry-orders/#" -> updateEntry(login, id, b)
                    "POST api/entry-orders/cancel" -> cancelEntry(login, b)
                    "POST api/sltp-orders" -> createSltp(login, b)
                    "PUT api/sltp-orders" -> updateSltp(login, b)
                    "POST api/sltp-orders/cancel" -> cancelSltp(login, b)
                    "GET api/users/#/histories" -> historiesOf(account(login, id), query["from"].orEmpty(), query["to"].orEmpty())
                    "GET api/users/#/mails" -> mailsOf(account(login, id), query["from"].orEmpty(), query["to"].orEmpty())
                    "GET api/mails/#" -> mailBody(login, id)
                    "PUT api/mails/#/read" -> readMail(login, id)
                    "POST api/mails" -> newMail(login, b)
                    "DELETE api/mails/#" -> deleteMail(login, id)
                    else -> throw Fail(404, "No such call: $key")
                }
            }
        }
    }

    fun stop() {
        ticker.shutdownNow()
        http.stop(0)
        pool.close()
    }

    companion object {
        /** Starts on [httpPort] (0 = a free port) with the Redis at [redisHost]:[redisPort]. */
        fun start(httpPort: Int = 0, redisHost: String = "127.0.0.1", redisPort: Int = 6379,
                  host: String = "127.0.0.1", tickMillis: Long = 500) = Broker(host, httpPort, redisHost, redisPort, tickMillis)
    }
}

/** Arguments (or system properties broker.port, broker.redis): HTTP port, then Redis "host:port". */
fun main(args: Array<String>) {
    val port = args.getOrNull(0) ?: System.getProperty("broker.port", "8080")
    val redis = (args.getOrNull(1) ?: System.getProperty("broker.redis", "127.0.0.1:6379")).split(':')
    val broker = Broker.start(port.toInt(), redis[0], redis[1].toInt())
    println("Directory URL (AppManager.jsonServerUrl): ${broker.directoryUrl}")
    println("Demo logins: demo / demo123 (two accounts), demo2 / demo123")
}
