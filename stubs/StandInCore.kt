/*
 * Stand-in for the native core libinarvicore (VPN engine + client of the service's backend), which
 * can't be had here. stubs/inarvicore.c hands CoreNative.start / call to this object. It keeps the
 * tunnel, settings, chat, transfer, update and report state in memory and under dataDir, and asks
 * the host (CoreHost) for the device id, secrets, the network and the TUN device as a core would.
 * Billing answers unpaid: only code among the tests sets [paidUntil].
 */
package ru.veltero.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import ru.veltero.app.android.CoreHost
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object StandInCore {
    /** End of a paid period in epoch seconds; 0 = unpaid. Only tests set it. */
    @Volatile @JvmStatic var paidUntil = 0L

    private class Service(val id: String, val name: String, val desc: String, val color: String, val glyph: String)
    private val services = listOf(
        Service("youtube", "YouTube", "Видео", "#FF0000", "yt"),
        Service("telegram", "Telegram", "Мессенджер", "#2AABEE", "tg"),
        Service("instagram", "Instagram", "Фото", "#E1306C", "ig"),
        Service("chatgpt", "ChatGPT", "Ассистент", "#10A37F", "ai"),
    )
    private val apps = listOf("Chrome" to "com.android.chrome", "Telegram" to "org.telegram.messenger", "Bank" to "ru.bank.app")
    private val countries = listOf("nl", "de", "fi", "se")
    private val plans = listOf(Triple("m1", 30, 199), Triple("m3", 90, 499), Triple("m6", 180, 899), Triple("y1", 365, 1590))
    private val siteRe = Regex("^([a-z0-9а-я-]+\\.)+([a-z]{2,}|рф|xn--p1ai)$")

    private val lock = Object()
    private lateinit var dir: File
    private lateinit var host: CoreHost
    private var seq = 1L
    private var tunnel = "off"
    private var error = ""
    private var errorCode = ""
    private var connectedAt = 0L
    private var attempt = 0
    private var country = countries[0]
    private var shortId = ""
    private var update = JsonObject(emptyMap())
    private var transferCode = ""
    private val log = ArrayList<String>()
    private var settings = JsonObject(emptyMap())

    @JvmStatic
    fun start(dataDir: ByteArray, h: Any?): ByteArray? = synchronized(lock) {
        host = h as? CoreHost ?: return "no host".toByteArray()
        dir = File(dataDir.toString(Charsets.UTF_8)).apply { mkdirs() }
        // A start is a fresh process: nothing but the files under dataDir carries over.
        seq = 1; tunnel = "off"; error = ""; errorCode = ""; connectedAt = 0; attempt++
        country = countries[0]; update = JsonObject(emptyMap()); transferCode = ""; log.clear()
        settings = read("settings.json")?.jsonObject ?: JsonObject(emptyMap())
        // The device identity: kept in the host's secret store, made from the hardware id once.
        val id = hostCall("secret_get", "device_id").ifEmpty {
            val hw = hostCall("hwid").ifEmpty { System.nanoTime().toString() }
            "%06X".format(hw.hashCode() and 0xFFFFFF).also { hostCall("secret_set", "device_id\n$it") }
        }
        shortId = id
        note("core started, device $shortId")
        ByteArray(0)
    }

    @JvmStatic
    fun call(request: ByteArray): ByteArray {
        val text = request.toString(Charsets.UTF_8)
        val head = text.substringBefore('\n')
        val body = text.substringAfter('\n', "").let { if (it.isBlank()) JsonObject(emptyMap()) else runCatching { Json.parse(it) }.getOrNull() }
            ?: return "400\n{}".toByteArray()
        val method = head.substringBefore(' ')
        val path = head.substringAfter(' ').substringBefore('?')
        val query = head.substringAfter('?', "")
        val (status, reply) = try {
            handle(method, path, query, body)
        } catch (e: Exception) {
            note("error in $path: ${e.javaClass.simpleName}"); 500 to JsonObject(emptyMap())
        }
        return "$status\n$reply".toByteArray(Charsets.UTF_8)
    }

    private fun handle(method: String, path: String, query: String, body: JsonObject): Pair<Int, JsonElement> {
        if (!::dir.isInitialized) return 503 to JsonObject(emptyMap())
        note("$method $path")
        return when ("$method $path") {
            "GET /v1/state" -> 200 to waitState(query.substringAfter("wait=", "").toLongOrNull())
            "POST /v1/connect" -> 200 to connect()
            "POST /v1/disconnect" -> 200 to disconnect(query.substringAfter("source=", "user"))
            "POST /v1/change_server" -> 200 to synchronized(lock) {
                country = countries[(countries.indexOf(country) + 1) % countries.size]; changed(); state()
            }
            "POST /v1/settings" -> 200 to settings(body)
            "POST /v1/api" -> 200 to api(body.s("cmd"), body["args"] as? JsonObject ?: JsonObject(emptyMap()))
            "GET /v1/logs" -> 200 to buildJsonObject { put("lines", JsonArray(synchronized(lock) { log.map(::JsonPrimitive) })) }
            "POST /v1/update/check" -> 200 to buildJsonObject { put("update", checkUpdate(body.s("version"))) }
            "POST /v1/update/download" -> 200 to download()
            "POST /v1/update/install" -> 200 to synchronized(lock) {
                if (update.s("state") != "ready") refuse("not_ready", "Обновление ещё не загружено")
                // On Android the host installs the file (PackageInstaller): the update stays ready until then.
                else { note("update handed to the host for install"); ok("update", update) }
            }
            "POST /v1/quit" -> 200 to disconnect("quit").let { ok() }
            "POST /v1/report" -> 200 to synchronized(lock) {
                File(dir, "reports").mkdirs()
                File(dir, "reports/${System.currentTimeMillis()}.json").writeText(body.toString())
                note("crash report: ${body.s("kind")}: ${body.s("message")}"); ok()
            }
            else -> 404 to JsonObject(emptyMap())
        }
    }

    // ---- tunnel ----

    private fun hasAccess() = paidUntil > now()

    private fun connect(): JsonObject = synchronized(lock) {
        if (tunnel == "on" || tunnel == "connecting") return state()
        if (!hasAccess()) return fail("no_subscription", "Нет активной подписки")
        tunnel = "connecting"; error = ""; errorCode = ""; changed()
        val mine = ++attempt
        Thread { establish(mine) }.start()
        state()
    }

    /** Asks the host for the network and a TUN device, as the real core does, off the caller's thread. */
    private fun establish(mine: Int) {
        val net = runCatching { Json.parse(hostCall("network")) }.getOrNull()
        if (net == null || net["up"]?.toString() != "true") {
            synchronized(lock) { if (mine == attempt) fail("no_network", "Нет сети") }
            return
        }
        val spec = buildJsonObject {
            put("address", "10.77.0.2"); put("prefix", 32); put("mtu", 1280)
            put("dns", net["dns"] as? JsonArray ?: JsonArray(emptyList()))
            put("exclude_apps", JsonArray(apps.filter { !appOn(it.second) }.map { JsonPrimitive(it.second) }))
        }
        val fd = hostCall("tun_open", spec.toString()).toIntOrNull() ?: -1
        synchronized(lock) {
            if (mine != attempt) { if (fd >= 0) hostCall("tun_close"); return }
            if (fd < 0) { fail("tun_failed", "Не удалось создать VPN-интерфейс"); return }
            tunnel = "on"; connectedAt = now(); changed(); note("tunnel up via $country, fd $fd")
        }
    }

    private fun disconnect(source: String): JsonObject = synchronized(lock) {
        attempt++
        if (tunnel != "off") { tunnel = "off"; connectedAt = 0; error = ""; errorCode = ""; hostCall("tun_close"); changed(); note("tunnel down ($source)") }
        state()
    }

    private fun fail(code: String, message: String): JsonObject {
        tunnel = "error"; errorCode = code; error = message; connectedAt = 0; changed(); note("connect failed: $code")
        return state()
    }

    // ---- settings ----

    private fun appOn(pkg: String) = (settings["apps"] as? JsonObject)?.get(pkg)?.toString() != "false"
    private fun serviceOn(id: String) = (settings["services"] as? JsonObject)?.get(id)?.toString() == "true"

    private fun settings(body: JsonObject): JsonObject = synchronized(lock) {
        val sites = (body["sites"] as? JsonArray)?.map { (it as? JsonPrimitive)?.content.orEmpty() }
        sites?.firstOrNull { !siteRe.matches(it) }?.let { return refuse("bad_site", "Некорректный адрес сайта: $it") }
        val next = settings.toMutableMap()
        (body["mode"] as? JsonPrimitive)?.content?.toIntOrNull()?.let { next["mode"] = JsonPrimitive(it.coerceIn(0, 2)) }
        for (k in listOf("services", "apps")) (body[k] as? JsonObject)?.let { next[k] = JsonObject((settings[k] as? JsonObject).orEmpty() + it) }
        sites?.let { next["sites"] = JsonArray(it.distinct().map(::JsonPrimitive)) }
        settings = JsonObject(next)
        write("settings.json", settings); changed(); note("settings: ${body.keys.joinToString()}")
        ok("state", state())
    }

    // ---- state ----

    private fun changed() { seq++; lock.notifyAll() }

    private fun waitState(wait: Long?): JsonObject = synchronized(lock) {
        // Long poll: answers once the state moved past `wait`, or after a bounded wait.
        val until = System.currentTimeMillis() + 3_000
        while (wait != null && seq == wait && System.currentTimeMillis() < until) lock.wait(until - System.currentTimeMillis())
        state()
    }

    private fun state(): JsonObject {
        val up = if (tunnel == "on") now() - connectedAt else 0
        return buildJsonObject {
            put("seq", seq); put("tunnel", tunnel); put("error", error); put("error_code", errorCode)
            put("connected_at", connectedAt); put("mode", (settings["mode"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0)
            put("country", country); put("rx", up * 48_000); put("tx", up * 6_000); put("api_ok", true)
            put("want_on", tunnel == "on" || tunnel == "connecting")
            putJsonObject("device") { put("short_id", shortId); put("registered", shortId.isNotEmpty()) }
            put("services", JsonArray(services.map { s ->
                buildJsonObject { put("id", s.id); put("name", s.name); put("desc", s.desc); put("color", s.color); put("glyph", s.glyph); put("on", serviceOn(s.id)) }
            }))
            put("android_apps", JsonArray(apps.map { (n, p) -> buildJsonObject { put("name", n); put("package", p); put("on", appOn(p)) } }))
            put("sites", settings["sites"] ?: JsonArray(emptyList()))
            put("update", update)
        }
    }

    // ---- backend api ----

    private fun api(cmd: String, args: JsonObject): JsonObject = synchronized(lock) {
        note("api $cmd")
        when (cmd) {
            "main" -> ok("data", main())
            "start_trial" -> refuse("trial_unavailable", "Пробный период сейчас недоступен")
            "create_payment" -> {
                val plan = plans.firstOrNull { it.first == args.s("plan") } ?: return refuse("bad_plan", "Тариф не найден")
                val order = System.currentTimeMillis()
                appendTo("payments.log", "$order ${plan.first} ${args.s("method")} pending")
                ok("data", buildJsonObject { put("url", "https://pay.shop.example/pay?order=$order&plan=${plan.first}&method=${args.s("method")}") })
            }
            "payment_page_failure" -> { appendTo("payments.log", "page failure: ${args.s("reason")}"); ok() }
            "messages" -> ok("data", buildJsonObject { put("messages", JsonArray(chat())) })
            "send_message" -> {
                val text = args.s("text").trim()
                if (text.isEmpty()) return refuse("empty", "Пустое сообщение")
                val list = chat()
                val id = (list.maxOfOrNull { it.jsonObject.s("id").toLongOrNull() ?: 0 } ?: 0) + 1
                val msg = buildJsonObject { put("id", id.toString()); put("mine", true); put("text", text); put("at", now()); put("kind", args.s("kind").ifEmpty { "text" }) }
                // The reply carries the whole thread, as `messages` does: the app shows it at once.
                write("chat.json", JsonArray(list + msg)); ok("data", buildJsonObject { put("messages", JsonArray(list + msg)) })
            }
            "transfer_request" -> {
                val from = args.s("from").uppercase()
                if (from.isEmpty() || from == shortId) return refuse("bad_id", "Неверный ID устройства")
                transferCode = "%06d".format((System.nanoTime() % 1_000_000).let { if (it < 0) -it else it })
                note("transfer code for $from sent to that device"); ok()
            }
            "transfer_confirm" ->
                if (transferCode.isEmpty() || args.s("code") != transferCode) refuse("bad_code", "Неверный код")
                else { transferCode = ""; note("transfer from ${args.s("from")} confirmed"); ok() }
            "push_token" -> { write("push.json", args); ok() }
            else -> refuse("unknown_cmd", "Неизвестная команда $cmd")
        }
    }

    private fun main() = buildJsonObject {
        if (hasAccess()) putJsonObject("subscription") {
            put("status", "active"); put("plan", "m1"); put("expires_at", paidUntil); put("autorenew", false); put("active", true); put("next_price", 199)
        } else put("subscription", JsonNull)
        put("trial_available", true); put("trial_days", 3)
        putJsonArray("plans") { plans.forEach { (c, d, p) -> add(buildJsonObject { put("code", c); put("title", "$d дней"); put("days", d); put("price_rub", p) }) } }
        putJsonObject("content") { putJsonObject("links") { put("telegram", "https://t.me/veltero_support") } }
        put("support_unread", chat().count { !it.jsonObject.s("mine").toBoolean() && it.jsonObject.s("unread") == "true" })
        put("transfer_code", shortId)
        put("payments", buildJsonArray { })
    }

    private fun chat(): List<JsonElement> = read("chat.json")?.let { runCatching { it.jsonArray.toList() }.getOrNull() }.orEmpty()

    // ---- updates ----

    /** A newer version exists only when dataDir/update.json or -Dveltero.update describes one. */
    private fun checkUpdate(version: String): JsonObject = synchronized(lock) {
        val offer = (System.getProperty("veltero.update") ?: File(dir, "update.json").takeIf { it.exists() }?.readText())
            ?.let { runCatching { Json.parse(it) }.getOrNull() }
        val latest = offer?.s("latest").orEmpty()
        val newer = latest.isNotEmpty() && compareVersions(latest, version) > 0
        if (!newer) update = buildJsonObject { put("available", false) }
        else if (update.s("latest") != latest) update = JsonObject(offer!! + ("available" to JsonPrimitive(true)) + ("state" to JsonPrimitive("")))
        changed(); update
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }; val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) { val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 }); if (c != 0) return c }
        return 0
    }

    private fun download(): JsonObject = synchronized(lock) {
        if (update.s("available") != "true") return refuse("no_update", "Нет обновления")
        if (update.s("state") == "downloading" || update.s("state") == "ready") return ok("update", update)
        if (runCatching { Json.parse(hostCall("network")) }.getOrNull()?.s("up") != "true") {
            update = JsonObject(update + mapOf("state" to JsonPrimitive("error"), "error_code" to JsonPrimitive("no_network"), "error" to JsonPrimitive("Нет сети")))
            changed(); return ok("update", update)
        }
        val size = update.s("size").toLongOrNull()?.takeIf { it > 0 } ?: 65_536
        val file = File(dir, "update-${update.s("latest")}.apk")
        update = JsonObject(update + mapOf("state" to JsonPrimitive("downloading"), "size" to JsonPrimitive(size), "done" to JsonPrimitive(0)))
        changed()
        Thread {
            file.outputStream().use { out ->
                var done = 0L
                while (done < size) {
                    val n = minOf(16_384L, size - done).toInt(); out.write(ByteArray(n)); done += n
                    synchronized(lock) { update = update.with("done", JsonPrimitive(done)); changed() }
                    Thread.sleep(50)
                }
            }
            synchronized(lock) { update = update.with("state", JsonPrimitive("ready")).with("file", JsonPrimitive(file.absolutePath)); changed(); note("update downloaded") }
        }.start()
        ok("update", update)
    }

    // ---- helpers ----

    private fun ok(key: String? = null, value: JsonElement? = null) = buildJsonObject { put("ok", true); if (key != null) put(key, value ?: JsonNull) }
    private fun refuse(code: String, message: String) = buildJsonObject { put("ok", false); put("error", code); put("message", message) }
    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.content.orEmpty()
    private fun JsonObject.with(k: String, v: JsonElement) = JsonObject(this + (k to v))
    private fun now() = System.currentTimeMillis() / 1000
    private fun hostCall(op: String, arg: String = "") = host.hostCall(op, arg.toByteArray())?.toString(Charsets.UTF_8).orEmpty()
    private fun read(name: String) = File(dir, name).takeIf { it.exists() }?.readText()?.let { runCatching { Json.element(it) }.getOrNull() }
    private fun write(name: String, value: JsonElement) = File(dir, name).writeText(value.toString())
    private fun appendTo(name: String, line: String) { File(dir, name).appendText(line + "\n"); note(line) }
    private fun note(line: String) = synchronized(lock) {
        log += SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date()) + " " + line
        if (log.size > 2_000) log.subList(0, 500).clear()
    }

    private object Json {
        fun element(s: String): JsonElement = kotlinx.serialization.json.Json.parseToJsonElement(s)
        fun parse(s: String): JsonObject = element(s).jsonObject
    }
}
