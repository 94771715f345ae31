/*
 * Stands in for the app's backend, which cannot be reached here: the device and restaurant REST
 * API, the announcement text and audio, the order-event WebSocket, the audio clips and the app
 * release download. It runs in-process on 127.0.0.1 over okhttp's MockWebServer and keeps real
 * state, seeded from seed.json beside it: credentials and bearer tokens are checked, tokens
 * expire and rotate, WebSocket tickets work once, and forbidden status moves are refused.
 */
package com.welromex.dbs.mobile.stubs

import java.io.Closeable
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StandInBackend(private val accessTtlMs: Long = 15 * 60_000L) : Closeable {
    private val lock = Any()
    private val server = MockWebServer()
    private val seed = Json.parseToJsonElement(
        StandInBackend::class.java.getResourceAsStream("/seed.json")!!.bufferedReader().readText(),
    ).jsonObject
    private val restaurant = seed.obj("restaurant")
    private val accounts = seed["accounts"]!!.jsonArray.map { it.jsonObject }
    private val announceTexts = seed.obj("announceTexts")
    private val orders = seed["orders"]!!.jsonArray.map { seedOrder(it.jsonObject) }.toMutableList()
    private val clipFiles = restaurant.obj("clips").mapValues { (_, c) -> c.jsonObject.str("file")!! }
    private val clips = restaurant.obj("clips").values.associate { c ->
        val clip = c.jsonObject
        clip.str("file")!! to wav(List(clip.int("beeps")) { listOf(clip.int("hz") to 150, 0 to 100) }.flatten())
    }
    private var kitchenEnabled = restaurant.bool("kitchenEnabled")
    private var pickupEnabled = restaurant.bool("pickupEnabled")
    private var ringSeconds = restaurant.int("kitchenOrderRingSeconds")
    private var release = seed.obj("release")

    /** Serves bytes that no longer match the advertised SHA-256, as a corrupted download would. */
    @Volatile var corruptDownload = false

    private class Device(val account: JsonObject, val name: String)
    private class Grant(val deviceId: String, var expiresAt: Long)
    private class Failure(val prefix: String, val code: Int, var times: Int)
    private class StoredOrder(
        val id: String, val number: Int, val customer: String, val table: String?, val note: String?,
        val placedAt: Instant, val items: JsonArray, val total: Double, var status: String,
        val paymentStatus: String, var cancelReason: String? = null,
    )

    private val devices = mutableMapOf<String, Device>()
    private val accessTokens = mutableMapOf<String, Grant>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val tickets = mutableMapOf<String, Long>()
    private val sockets = mutableSetOf<WebSocket>()
    private val failures = mutableListOf<Failure>()
    private val delays = mutableListOf<Pair<String, Long>>()
    private val log = mutableListOf<String>()
    private val pushes = mutableListOf<Map<String, String>>()

    lateinit var baseUrl: String
        private set

    val requestLog: List<String> get() = synchronized(lock) { log.toList() }
    val pushRegistrations: List<Map<String, String>> get() = synchronized(lock) { pushes.toList() }

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
                val url = request.requestUrl!!
                val path = url.encodedPath.removePrefix("/")
                log += "${request.method} ${request.path}"
                failures.firstOrNull { it.times > 0 && path.startsWith(it.prefix) }?.let {
                    it.times--
                    return refuse(it.code, "injected failure")
                }
                val response = try {
                    route(request.method!!, path, url, request)
                } catch (e: Exception) {
                    refuse(400, e.message ?: "bad request")
                }
                val target = request.path!!.removePrefix("/")
                delays.firstOrNull { target.startsWith(it.first) }?.let {
                    delays.remove(it)
                    response.setHeadersDelay(it.second, TimeUnit.MILLISECONDS)
                }
                response
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}/"
        return baseUrl
    }

    private fun route(method: String, path: String, url: HttpUrl, request: RecordedRequest): MockResponse {
        val body by lazy { Json.parseToJsonElement(request.body.readUtf8()).jsonObject }
        when ("$method $path") {
            "POST api/device/mobile/login" -> return login(body)
            "POST api/device/token/refresh" -> {
                val deviceId = body.str("refreshToken")?.let(refreshTokens::remove)
                    ?: return refuse(401, "unknown or revoked refresh token")
                return json(issueTokens(deviceId))
            }
            "GET api/order/announce-text" ->
                return announceText(url)?.let { json(buildJsonObject { put("text", it) }) } ?: refuse(404, "unsupported language")
            "GET api/order/announce-audio" ->
                return announceText(url)?.let { bytes("audio/wav", speech(it)) } ?: refuse(404, "unsupported language")
            "GET api/app/mobile/latest-release" -> return json(releaseJson())
            "GET api/ws/connect" -> {
                val expiresAt = url.queryParameter("ticket")?.let(tickets::remove)
                if (expiresAt == null || expiresAt < now()) return refuse(403, "unknown, used or expired ticket")
                return MockResponse().withWebSocketUpgrade(socketListener)
            }
        }
        if (method == "GET" && path.startsWith("audio/")) {
            return clips[path.removePrefix("audio/")]?.let { bytes("audio/wav", it) } ?: refuse(404, "no such clip")
        }
        if (method == "GET" && path == "downloads/${releaseFile()}") {
            val data = releaseBytes().also { if (corruptDownload) it[0] = (it[0].toInt() xor 1).toByte() }
            return bytes("application/vnd.android.package-archive", data)
        }

        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val grant = token?.let { accessTokens[it] }?.takeIf { it.expiresAt > now() }
            ?: return refuse(401, "missing, unknown or expired access token")
        val device = devices.getValue(grant.deviceId)
        when ("$method $path") {
            "POST api/device/logout" -> {
                accessTokens.values.removeIf { it.deviceId == grant.deviceId }
                refreshTokens.values.removeIf { it == grant.deviceId }
                return json(buildJsonObject { put("success", true) })
            }
            "GET api/device/session" -> return json(buildJsonObject {
                put("kind", "mobile")
                put("restaurantName", restaurant.str("name"))
                put("deviceName", device.name)
            })
            "POST api/device/ws/ticket" -> {
                val ticket = "wt-${UUID.randomUUID()}"
                tickets[ticket] = now() + 60_000
                return json(buildJsonObject { put("ticket", ticket) })
            }
            "POST api/device/native-push/register" -> {
                pushes += body.filterValues { it !is JsonNull }.mapValues { it.value.jsonPrimitive.content }
                return json(buildJsonObject { put("registered", true) })
            }
            "GET api/restaurant/dashboard" -> return dashboard(url.queryParameter("period"))
            "GET api/restaurant/orders" -> return json(buildJsonObject {
                put("orders", JsonArray(orders.filter { it.status !in FINAL }.map(::orderJson)))
                put("restaurantOrderAudioUrl", clipUrl("restaurantOrder"))
                put("kitchenOrderAudioUrl", clipUrl("kitchenOrder"))
                put("kitchenOrderRingSeconds", ringSeconds)
                put("announceLanguages", restaurant["announceLanguages"]!!)
            })
            "GET api/restaurant/settings/audio" -> return json(audioSettings())
            "PUT api/restaurant/settings/audio/timing" -> {
                val seconds = body.int("kitchenOrderRingSeconds")
                require(seconds in 1..600) { "kitchenOrderRingSeconds must be 1..600" }
                ringSeconds = seconds
                return json(audioSettings())
            }
            "GET api/restaurant/session" -> return json(buildJsonObject {
                put("restaurant", buildJsonObject {
                    put("name", restaurant.str("name"))
                    put("branch", restaurant.str("branch"))
                    put("kitchenEnabled", kitchenEnabled)
                    put("pickupEnabled", pickupEnabled)
                })
            })
        }
        val statusId = STATUS_PATH.matchEntire(path)?.groupValues?.get(1)
        if (method == "PATCH" && statusId != null) {
            val order = orders.firstOrNull { it.id == statusId } ?: return refuse(404, "no such order")
            val to = body.str("status") ?: return refuse(400, "status is required")
            if (to != "CANCELLED" && to !in FLOW) return refuse(400, "unknown status $to")
            if (order.status in FINAL || (to != "CANCELLED" && FLOW.indexOf(to) <= FLOW.indexOf(order.status))) {
                return refuse(409, "cannot move order from ${order.status} to $to")
            }
            order.status = to
            if (to == "CANCELLED") order.cancelReason = body.str("cancelReason")
            broadcast("ORDER_UPDATED", order)
            return json(buildJsonObject { put("order", orderJson(order)) })
        }
        return refuse(404, "no such endpoint")
    }

    private fun login(body: JsonObject): MockResponse {
        val account = accounts.firstOrNull {
            it.str("email").equals(body.str("email"), ignoreCase = true) && it.str("password") == body.str("password")
        } ?: return refuse(401, "invalid email or password")
        val deviceId = "dev-${devices.size + 1}"
        devices[deviceId] = Device(account, body.str("deviceName") ?: "device")
        val tokens = issueTokens(deviceId)
        return json(buildJsonObject {
            tokens.forEach { (k, v) -> put(k, v) }
            put("deviceId", deviceId)
            put("session", buildJsonObject {
                put("userId", account.str("id"))
                put("restaurantId", restaurant.str("id"))
                put("email", account.str("email"))
                put("name", account.str("name"))
                put("role", account.str("role"))
            })
            put("restaurant", buildJsonObject {
                put("name", restaurant.str("name"))
                put("branch", restaurant.str("branch"))
            })
        })
    }

    /** Issues a fresh access token (short-lived) and a one-use refresh token for [deviceId]. */
    private fun issueTokens(deviceId: String): JsonObject {
        val access = "at-${UUID.randomUUID()}"
        val refresh = "rt-${UUID.randomUUID()}"
        accessTokens[access] = Grant(deviceId, now() + accessTtlMs)
        refreshTokens[refresh] = deviceId
        return buildJsonObject {
            put("accessToken", access)
            put("refreshToken", refresh)
        }
    }

    /** The language's template, with the name or without; null for a language it cannot speak. */
    private fun announceText(url: HttpUrl): String? {
        val number = url.queryParameter("orderNumber")!!.toInt()
        val name = url.queryParameter("name")?.takeIf { it.isNotBlank() }
        val templates = announceTexts[url.queryParameter("lang")!!]?.jsonArray ?: return null
        return templates[if (name != null) 0 else 1].jsonPrimitive.content
            .replace("{number}", number.toString()).replace("{name}", name.orEmpty())
    }

    /** Rolling windows: day = 24 hourly buckets, month = 30 daily, year = 12 of a twelfth-year. */
    private fun dashboard(period: String?): MockResponse {
        val (count, width, pattern) = when (period) {
            "day" -> Triple(24, Duration.ofHours(1), "HH:00")
            "month" -> Triple(30, Duration.ofDays(1), "d MMM")
            "year" -> Triple(12, Duration.ofDays(365).dividedBy(12), "MMM yyyy")
            else -> return refuse(400, "period must be day, month or year")
        }
        val now = Instant.now()
        val start = now.minus(width.multipliedBy(count.toLong()))
        val counted = orders.filter { it.status != "CANCELLED" }
        val today = counted.filter { it.placedAt.isAfter(now.minus(Duration.ofDays(1))) }
        val inPeriod = counted.filter { it.placedAt.isAfter(start) }
        val todayRevenue = today.sumOf { it.total }
        val format = DateTimeFormatter.ofPattern(pattern, Locale.US).withZone(ZoneId.systemDefault())
        val buckets = inPeriod.groupBy {
            (Duration.between(start, it.placedAt).toMillis() / width.toMillis()).toInt().coerceAtMost(count - 1)
        }
        return json(buildJsonObject {
            put("period", period)
            put("todayOrderCount", today.size)
            put("todayRevenue", todayRevenue.roundToInt())
            put("averageOrder", if (today.isEmpty()) 0 else (todayRevenue / today.size).roundToInt())
            put("liveCount", orders.count { it.status !in FINAL })
            put("menuItemCount", restaurant.int("menuItemCount"))
            put("tableCount", restaurant.int("tableCount"))
            put("trend", JsonArray(List(count) { i ->
                val bucket = buckets[i].orEmpty()
                buildJsonObject {
                    put("label", format.format(start.plus(width.multipliedBy(i.toLong()))))
                    put("revenue", bucket.sumOf { it.total }.roundToInt())
                    put("orders", bucket.size)
                }
            }))
            put("periodRevenue", inPeriod.sumOf { it.total }.roundToInt())
        })
    }

    private fun audioSettings() = buildJsonObject {
        put("kitchenOrderAudioUrl", clipUrl("kitchenOrder"))
        put("restaurantOrderAudioUrl", clipUrl("restaurantOrder"))
        put("waitingTrackAudioUrl", clipUrl("waitingTrack"))
        put("kitchenOrderRingSeconds", ringSeconds)
    }

    private fun clipUrl(key: String) = clipFiles[key]?.let { "${baseUrl}audio/$it" }

    private fun releaseFile() = "dbs-${release.str("version")}.apk"

    /** The package served for the release; its size and checksum are computed from these bytes. */
    private fun releaseBytes(): ByteArray {
        val line = "stand-in package ${release.str("version")}\n"
        return ByteArray(release.int("fileBytes")) { line[it % line.length].code.toByte() }
    }

    private fun releaseJson() = buildJsonObject {
        release.forEach { (k, v) -> if (k != "fileBytes") put(k, v) }
        put("downloadUrl", "${baseUrl}downloads/${releaseFile()}")
        put("checksum", MessageDigest.getInstance("SHA-256").digest(releaseBytes()).joinToString("") { "%02x".format(it) })
        put("fileSize", release.int("fileBytes"))
    }

    private fun orderJson(o: StoredOrder) = buildJsonObject {
        put("id", o.id)
        put("orderNumber", o.number)
        put("status", o.status)
        put("paymentStatus", o.paymentStatus)
        put("customerName", o.customer)
        put("tableLabel", o.table)
        put("note", o.note)
        put("placedAt", o.placedAt.toString())
        put("items", o.items)
        put("total", o.total)
        put("cancelReason", o.cancelReason)
    }

    private fun seedOrder(o: JsonObject) = StoredOrder(
        id = "ord-${o.int("orderNumber")}", number = o.int("orderNumber"), customer = o.str("customerName")!!,
        table = o.str("tableLabel"), note = o.str("note"),
        placedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(Duration.ofMinutes(o.int("minutesAgo").toLong())),
        items = itemsJson(o.int("orderNumber"), o["items"]!!.jsonArray.map { it.jsonObject }),
        total = o["total"]!!.jsonPrimitive.double, status = o.str("status")!!, paymentStatus = o.str("paymentStatus")!!,
    )

    private fun itemsJson(number: Int, items: List<JsonObject>) = JsonArray(items.mapIndexed { i, item ->
        buildJsonObject {
            put("id", "itm-$number-${i + 1}")
            put("name", item.str("name"))
            put("quantity", item["quantity"]?.jsonPrimitive?.int ?: 1)
            put("variantName", item.str("variantName"))
            put("note", item.str("note"))
            put("addOns", item["addOns"] ?: JsonArray(emptyList()))
        }
    })

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { sockets += webSocket }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { sockets -= webSocket }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { sockets -= webSocket }
        }
    }

    /** The event frame the app's WebSocket client reacts to: any "type" but PING means refetch. */
    private fun broadcast(type: String, order: StoredOrder? = null) {
        val frame = buildJsonObject {
            put("type", type)
            if (order != null) {
                put("orderId", order.id)
                put("status", order.status)
            }
        }.toString()
        sockets.forEach { it.send(frame) }
    }

    // ---- The customer's, another device's or an admin's side, for tests and the launcher. ----

    fun placeOrder(
        customerName: String,
        items: List<String> = listOf("Masala Dosa"),
        status: String = "ACCEPTED",
        total: Double = 12.5,
    ): String = synchronized(lock) {
        require(status in FLOW || status == "CANCELLED") { "unknown status $status" }
        val number = orders.maxOf { it.number } + 1
        val order = StoredOrder(
            id = "ord-$number", number = number, customer = customerName, table = null, note = null,
            placedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS),
            items = itemsJson(number, items.map { buildJsonObject { put("name", it) } }),
            total = total, status = status, paymentStatus = "PAID",
        )
        orders += order
        broadcast("ORDER_CREATED", order)
        order.id
    }

    /** Sets the status as an admin would, without the forward-only rule the app's calls obey. */
    fun setOrderStatus(orderId: String, status: String) = synchronized(lock) {
        val order = orders.first { it.id == orderId }
        order.status = status
        broadcast("ORDER_UPDATED", order)
    }

    fun setRestaurantFlags(kitchenEnabled: Boolean? = null, pickupEnabled: Boolean? = null) = synchronized(lock) {
        kitchenEnabled?.let { this.kitchenEnabled = it }
        pickupEnabled?.let { this.pickupEnabled = it }
        broadcast("RESTAURANT_UPDATED")
    }

    /** Publishes a new latest release; its package, size and checksum follow from the version. */
    fun setRelease(version: String, mandatory: Boolean = false, minimumVersion: String? = null) = synchronized(lock) {
        release = JsonObject(release + mapOf(
            "version" to JsonPrimitive(version),
            "mandatory" to JsonPrimitive(mandatory),
            "minimumVersion" to JsonPrimitive(minimumVersion),
        ))
    }

    fun orderStatus(orderId: String): String = synchronized(lock) { orders.first { it.id == orderId }.status }

    fun cancelReason(orderId: String): String? = synchronized(lock) { orders.first { it.id == orderId }.cancelReason }

    fun expireAccessTokens() = synchronized(lock) { accessTokens.values.forEach { it.expiresAt = 0 } }

    fun revokeRefreshTokens() = synchronized(lock) { refreshTokens.clear() }

    fun failNext(pathPrefix: String, code: Int, times: Int = 1) = synchronized(lock) {
        failures += Failure(pathPrefix.removePrefix("/"), code, times)
    }

    /** Holds back the next response whose path and query start with [pathAndQuery], as a slow network would. */
    fun delayNext(pathAndQuery: String, ms: Long) = synchronized(lock) {
        delays += pathAndQuery.removePrefix("/") to ms
    }

    override fun close() {
        runCatching { server.shutdown() }
    }

    companion object {
        const val OWNER_EMAIL = "owner@example.test"
        const val OWNER_PASSWORD = "owner-pass"
        const val STAFF_EMAIL = "staff@example.test"
        const val STAFF_PASSWORD = "staff-pass"

        private val FLOW = listOf("PLACED", "ACCEPTED", "PREPARING", "READY", "PICKED_UP")
        private val FINAL = setOf("PICKED_UP", "CANCELLED")
        private val STATUS_PATH = Regex("api/restaurant/orders/([^/]+)/status")

        /** Held so the per-request INFO lines of MockWebServer stay out of the test output. */
        private val serverLog = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

        private fun now() = System.currentTimeMillis()

        private fun JsonObject.obj(key: String) = getValue(key).jsonObject
        private fun JsonObject.str(key: String) = get(key)?.jsonPrimitive?.contentOrNull
        private fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int
        private fun JsonObject.bool(key: String) = getValue(key).jsonPrimitive.boolean

        private fun json(body: JsonElement) =
            MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

        private fun refuse(code: Int, message: String) =
            json(buildJsonObject { put("error", message) }).setResponseCode(code)

        private fun bytes(type: String, data: ByteArray) =
            MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(data))

        /** Spoken text as beeps: one tone per word, pitched by the word, as long as the word. */
        private fun speech(text: String) = wav(text.split(Regex("\\s+")).filter { it.isNotEmpty() }.flatMap {
            listOf(400 + abs(it.hashCode() % 400) to 60 + 12 * it.length, 0 to 50)
        })

        /** 8 kHz mono 16-bit PCM WAV of (frequency Hz, milliseconds) tones; 0 Hz is silence. */
        private fun wav(tones: List<Pair<Int, Int>>): ByteArray {
            val rate = 8000
            val pcm = Buffer()
            for ((hz, ms) in tones) {
                repeat(rate * ms / 1000) { i -> pcm.writeShortLe((sin(2 * PI * hz * i / rate) * 8000).toInt()) }
            }
            return Buffer().writeUtf8("RIFF").writeIntLe(36 + pcm.size.toInt()).writeUtf8("WAVEfmt ")
                .writeIntLe(16).writeShortLe(1).writeShortLe(1).writeIntLe(rate).writeIntLe(rate * 2)
                .writeShortLe(2).writeShortLe(16).writeUtf8("data").writeIntLe(pcm.size.toInt())
                .apply { writeAll(pcm) }.readByteArray()
        }
    }
}
