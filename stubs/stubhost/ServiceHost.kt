// Stand-in for the service host (the web app's origin and its API), which is outside this
// project: a small working server on loopback with just the endpoints the app calls, keeping in
// memory what it is sent and answering from it. Start: see README ("The service host stand-in").
// HTTPS (a certificate made on this machine, keystore in -Dhost.keystore) on -Dhost.port
// (default 443, the port the app's fixed host name implies), plain HTTP on -Dhost.http if set.
// The signed-in account is the "padd_session" cookie's value; /_stub/* is the stand-in's own
// door for what the web app and the other side would do (publish a shell, make a conversation,
// register keys and cards, share a note) and to look inside. Served by okhttp's MockWebServer,
// which also upgrades the chirp relay's live and room sockets to WebSockets.
package stubhost

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class ServiceHost {
    private class Page(val json: JSONObject, val from: String) {
        val answers = LinkedHashMap<String, JSONObject>()
        val media = HashMap<String, ByteArray>()
        var nearby: JSONArray? = null
    }

    private val lock = Any()
    private var shellVersion = ""
    private var shellCsp = ""
    private val shellFiles = LinkedHashMap<String, ByteArray>()
    private val convs = HashMap<String, JSONArray>()
    private val pages = LinkedHashMap<String, Page>()
    private val inbox = HashMap<String, MutableList<String>>()
    private val keys = HashMap<String, JSONObject>()
    private val allow = HashMap<String, JSONObject>()
    private val shared = ArrayList<JSONObject>()
    private val handled = HashMap<String, JSONArray>()
    private val tokens = HashMap<String, String>()
    private val relay = ArrayList<JSONObject>()
    private val relayMedia = HashMap<String, ByteArray>()
    private val cards = HashMap<String, JSONObject>()
    /** The chirp relay: each gateway account's near set, its live socket, the lines told, the rooms. */
    private val near = HashMap<String, JSONObject>()
    private val live = HashMap<String, WebSocket>()
    private val lines = LinkedHashMap<String, JSONObject>()
    private class Room { val members = LinkedHashMap<WebSocket, String>(); var floor: WebSocket? = null }
    private val rooms = HashMap<String, Room>()
    private var seq = 0L
    private val servers = ArrayList<MockWebServer>()

    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

    private fun json(status: Int, o: Any) = Reply(status, o.toString().toByteArray())

    private fun err(status: Int, message: String) = json(status, JSONObject().put("error", message))

    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun session(x: RecordedRequest): String? =
        x.headers.values("Cookie").flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("padd_session=") }?.substringAfter('=')?.takeIf { it.isNotEmpty() }

    private fun bearer(x: RecordedRequest): String? =
        x.getHeader("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }

    /** The account behind a request: its session, or the account a relay token was given to. */
    private fun who(x: RecordedRequest): String? = session(x) ?: bearer(x)?.let { tokens[it] }

    private fun holds(a: JSONArray?, s: String) = a != null && (0 until a.length()).any { a.optString(it) == s }

    private fun deliver(id: String, to: Collection<String>) {
        for (a in to) inbox.getOrPut(a) { ArrayList() }.add(id)
    }

    private fun members(conv: String): List<String> =
        convs[conv]?.let { m -> (0 until m.length()).map { m.getJSONObject(it).optString("account") } } ?: emptyList()

    /** A page from [from]: to its conversation's other members. */
    private fun putPage(body: JSONObject, from: String): Reply {
        val id = body.optString("id")
        if (id.isEmpty()) return err(400, "no id")
        if (pages.containsKey(id)) return err(409, "already here")
        val conv = body.optString("conv")
        if (!convs.containsKey(conv)) return err(404, "no such conversation")
        val stored = JSONObject(body.toString()).put("from", JSONObject().put("account", from)
            .put("name", keys[from]?.optString("name") ?: "").put("email", keys[from]?.optString("email") ?: "").put("av", keys[from]?.opt("av")))
        pages[id] = Page(stored, from)
        deliver(id, members(conv).filter { it != from })
        return json(201, JSONObject().put("id", id))
    }

    private fun handle(m: String, path: String, query: Map<String, String>, body: ByteArray, x: RecordedRequest): Reply = synchronized(lock) {
        val text = String(body)
        fun obj() = try { JSONObject(text.ifEmpty { "{}" }) } catch (_: Exception) { null }
        val parts = path.trim('/').split('/')
        when {
            // ---- the stand-in's own door
            m == "POST" && path == "/_stub/shell" -> {
                val o = obj() ?: return err(400, "not json")
                shellVersion = o.optString("version"); shellCsp = o.optString("csp")
                shellFiles.clear()
                o.optJSONObject("files")?.let { f -> for (k in f.keys()) shellFiles[k] = f.getString(k).toByteArray() }
                json(200, JSONObject().put("ok", true))
            }
            m == "POST" && path == "/_stub/conv" -> {
                val o = obj() ?: return err(400, "not json")
                convs[o.optString("id")] = o.optJSONArray("members") ?: JSONArray()
                json(200, JSONObject().put("ok", true))
            }
            m == "POST" && path == "/_stub/keys" -> {
                val o = obj() ?: return err(400, "not json")
                keys[o.optString("account")] = o
                json(200, JSONObject().put("ok", true))
            }
            m == "POST" && path == "/_stub/card" -> {
                val o = obj() ?: return err(400, "not json")
                cards[o.optString("q")] = JSONObject().put("card", o.optJSONObject("card")).put("sig", o.optString("sig"))
                json(200, JSONObject().put("ok", true))
            }
            m == "GET" && path == "/_stub/state" -> json(200, JSONObject()
                .put("pages", JSONArray(pages.values.map { p -> JSONObject(p.json.toString()).put("answers", JSONArray(p.answers.values))
                    .put("media", JSONArray(p.media.keys)).put("nearby", p.nearby) }))
                .put("handled", JSONObject(handled as Map<*, *>)).put("allow", JSONObject(allow as Map<*, *>))
                .put("relay", JSONArray(relay)).put("relayMedia", JSONArray(relayMedia.keys))
                .put("chirp", JSONObject().put("near", JSONObject(near as Map<*, *>)).put("live", JSONArray(live.keys))
                    .put("lines", JSONArray(lines.values)).put("rooms", JSONObject(rooms.mapValues { JSONArray(it.value.members.values) }))))

            // ---- the offline shell's files
            m == "GET" && path == "/version.json" ->
                if (shellVersion.isEmpty()) err(404, "no release") else json(200, JSONObject().put("version", shellVersion))
            m == "GET" && path == "/shell.json" ->
                if (shellVersion.isEmpty()) err(404, "no release")
                else json(200, JSONObject().put("version", shellVersion).put("files", JSONArray(shellFiles.keys)))

            // ---- pages
            path == "/api/pages" && m == "GET" -> {
                val me = who(x) ?: return err(401, "sign in")
                val ids = inbox.remove(me).orEmpty()
                json(200, JSONObject().put("pages", JSONArray(ids.mapNotNull { pages[it]?.json })))
            }
            path == "/api/pages" && m == "POST" -> {
                val me = who(x) ?: return err(401, "sign in")
                if (body.size > 64 * 1024) return err(413, "too big")
                putPage(obj() ?: return err(400, "not json"), me)
            }
            path == "/api/pages/members-keys" && m == "GET" -> {
                who(x) ?: return err(401, "sign in")
                val emails = query["emails"].orEmpty().split(',').filter { it.isNotEmpty() }.toSet()
                json(200, JSONObject().put("members", JSONArray(keys.values.filter { it.optString("email") in emails }
                    .map { JSONObject().put("email", it.optString("email")).put("account_id", it.optString("account")).put("public_key", it.optString("public_key")) })))
            }
            path == "/api/pages/allow" && m == "PUT" -> {
                val me = who(x) ?: return err(401, "sign in")
                val o = obj() ?: return err(400, "not json")
                allow[me + "|" + o.optString("email")] = o
                json(200, JSONObject().put("ok", true))
            }
            parts.size == 4 && parts[0] == "api" && parts[1] == "pages" && parts[2] == "conv" && m == "GET" -> {
                who(x) ?: return err(401, "sign in")
                val mem = convs[parts[3]] ?: return err(404, "no such conversation")
                json(200, JSONObject().put("conv", JSONObject().put("id", parts[3]).put("members", mem)))
            }
            parts.size == 4 && parts[0] == "api" && parts[1] == "pages" -> {
                val me = who(x) ?: return err(401, "sign in")
                val page = pages[parts[2]] ?: return err(404, "no such page")
                when {
                    parts[3] == "answer" && m == "POST" -> {
                        val o = obj() ?: return err(400, "not json")
                        val aid = o.optString("id")
                        if (page.answers.containsKey(aid)) return err(409, "already here")
                        page.answers[aid] = JSONObject(o.toString()).put("from", me)
                        json(200, JSONObject().put("ok", true))
                    }
                    parts[3] == "nearby" && m == "POST" -> { page.nearby = obj()?.optJSONArray("nearby"); json(200, JSONObject().put("ok", true)) }
                    m == "PUT" -> when {
                        body.size > 1024 * 1024 -> err(413, "too big")
                        page.media.containsKey(parts[3]) -> err(409, "already here")
                        else -> { page.media[parts[3]] = body; json(200, JSONObject().put("ok", true)) }
                    }
                    else -> err(404, "no such route")
                }
            }

            // ---- shared notes
            path == "/api/shared" && m == "GET" -> {
                val me = who(x) ?: return err(401, "sign in")
                val mine = shared.filter { n -> holds(n.optJSONArray("to"), me) }
                val out = JSONArray(mine.map { n ->
                    val seen = n.optJSONArray("seen") ?: JSONArray().also { n.put("seen", it) }
                    val fresh = (0 until seen.length()).none { seen.optString(it) == me }
                    if (fresh) seen.put(me)
                    JSONObject().put("id", n.optString("id")).put("owner_email", n.optString("owner_email")).put("is_new", fresh)
                }.filter { query["new"] != "1" || it.optBoolean("is_new") })
                json(200, JSONObject().put("notes", out))
            }
            path == "/api/shared" && m == "POST" -> {
                val me = who(x) ?: return err(401, "sign in")
                val o = obj() ?: return err(400, "not json")
                shared += JSONObject(o.toString()).put("owner_email", keys[me]?.optString("email") ?: me)
                json(201, JSONObject().put("id", o.optString("id")))
            }

            // ---- handled alarm reports: the device key's bearer, its hash in the body
            path.endsWith("/handled") && m == "POST" -> {
                val token = bearer(x) ?: return err(401, "no device key")
                val o = obj() ?: return err(400, "not json")
                if (o.optString("key") != sha(token)) return err(401, "wrong device key")
                handled.getOrPut(o.optString("key")) { JSONArray() }.put(o)
                json(200, JSONObject().put("ok", true))
            }

            // ---- the mesh's gateway
            path == "/api/relay/token" && m == "POST" -> {
                val me = session(x) ?: return err(401, "sign in")
                val t = UUID.randomUUID().toString()
                tokens[t] = me
                json(200, JSONObject().put("token", t))
            }
            path == "/api/relay/sync" && m == "POST" -> {
                val me = who(x) ?: return err(401, "sign in")
                val o = obj() ?: return err(400, "not json")
                val done = JSONArray()
                o.optJSONArray("up")?.let { up -> for (i in 0 until up.length()) up.optJSONObject(i)?.let { row ->
                    relay += JSONObject().put("seq", ++seq).put("by", me).put("env", row.optJSONObject("env"))
                    done.put(row.optString("r"))
                } }
                val since = o.optLong("since", 0L)
                val down = relay.filter { it.optLong("seq") > since && it.optString("by") != me }
                json(200, JSONObject().put("done", done).put("down", JSONArray(down.map { it.optJSONObject("env") }))
                    .put("since", relay.maxOfOrNull { it.optLong("seq") } ?: since).put("again", 0))
            }
            path == "/api/relay/own" && m == "POST" -> {
                val me = who(x) ?: return err(401, "sign in")
                val done = JSONArray()
                obj()?.optJSONArray("items")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { env ->
                    val b = env.optJSONObject("body") ?: env
                    if (putPage(b, me).status in 200..299 || pages.containsKey(b.optString("id"))) done.put(env.optString("id"))
                } }
                json(200, JSONObject().put("done", done))
            }
            path == "/api/relay/find" && m == "GET" -> {
                who(x) ?: return err(401, "sign in")
                cards[query["q"].orEmpty()]?.let { json(200, it) } ?: err(404, "nobody by that name")
            }
            parts.size == 4 && parts[0] == "api" && parts[1] == "relay" && parts[2] == "media" && m == "PUT" -> when {
                who(x) == null -> err(401, "sign in")
                body.size > 1024 * 1024 -> err(413, "too big")
                relayMedia.containsKey(parts[3]) -> err(409, "already here")
                else -> { relayMedia[parts[3]] = body; json(200, JSONObject().put("ok", true)) }
            }

            // ---- the chirp relay: gateways say who is near them; a line toward a near phone is told
            // on its gateway's live socket and meets in the line's room
            path == "/api/relay/chirp/near" && m == "POST" -> {
                val me = who(x) ?: return err(401, "sign in")
                val o = obj() ?: return err(400, "not json")
                near[me] = JSONObject().put("ids", o.optJSONArray("ids") ?: JSONArray()).put("name", o.optString("name"))
                json(200, JSONObject().put("ok", true))
            }
            path == "/api/relay/chirp/line" && m == "POST" -> {
                val me = who(x) ?: return err(401, "sign in")
                val f = obj()?.optJSONObject("f") ?: return err(400, "no take")
                val line = f.optString("line").ifEmpty { return err(400, "no line") }
                val url = "/api/relay/chirp/room/$line"
                val keys = f.optJSONArray("keys") ?: JSONArray()
                val to = f.optJSONArray("to") ?: JSONArray()
                val available = JSONArray()
                for (t in (0 until to.length()).map { to.optString(it) }) {
                    // other gateways with [t] near that hold their live socket
                    val gws = near.filter { (gw, n) -> gw != me && live.containsKey(gw) && holds(n.getJSONArray("ids"), t) }.keys
                    if (gws.isEmpty()) continue
                    available.put(t)
                    val key = (0 until keys.length()).mapNotNull { keys.optJSONObject(it) }.firstOrNull { it.optString("to") == t }
                    val told = JSONObject().put("op", "chirp").put("gw", 1).put("line", line).put("to", t).put("who", f.optString("who"))
                        .put("key", key).put("card", f.optJSONObject("card")).put("sig", f.optString("sig")).put("url", url)
                    for (gw in gws) live.getValue(gw).send(told.toString())
                }
                lines[line] = JSONObject().put("line", line).put("by", me).put("available", available)
                json(200, JSONObject().put("available", available).put("url", url))
            }

            // ---- anything the shell lists, else nothing
            m == "GET" && shellFiles.containsKey(path.ifEmpty { "/" }) -> {
                val p = path.ifEmpty { "/" }
                val type = when {
                    p == "/" || p.endsWith(".html") -> "text/html"
                    p.endsWith(".js") -> "application/javascript"
                    p.endsWith(".css") -> "text/css"
                    else -> "application/octet-stream"
                }
                Reply(200, shellFiles.getValue(p), type)
            }
            else -> err(404, "not found")
        }
    }

    private fun serve(x: RecordedRequest): MockResponse = try {
        val uri = java.net.URI(x.path ?: "/")
        val q = uri.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = x.body.readByteArray()
        val path = uri.path
        // The shell's files are asked for with their query; a listed key with one wins.
        val key = if (uri.rawQuery != null && shellFiles.containsKey(path + "?" + uri.rawQuery)) path + "?" + uri.rawQuery else path
        if (x.getHeader("Upgrade").equals("websocket", true)) socket(path, x)
        else handle(x.method.orEmpty(), key, q, body, x).let { r ->
            MockResponse().setResponseCode(r.status).setHeader("Content-Type", r.type).setHeader("Cache-Control", "no-store")
                .apply { if (key == "/" && shellCsp.isNotEmpty()) setHeader("Content-Security-Policy", shellCsp) }
                .setBody(Buffer().write(r.body))
        }
    } catch (e: Exception) { MockResponse().setResponseCode(500) }

    /** A WebSocket: the live socket of a gateway account, or a line's room. */
    private fun socket(path: String, x: RecordedRequest): MockResponse = synchronized(lock) {
        val me = who(x) ?: return MockResponse().setResponseCode(401)
        val l = when {
            path == "/api/relay/chirp/live" -> object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(lock) { live[me] = webSocket } }
                override fun onMessage(webSocket: WebSocket, text: String) { if (text == "ping") webSocket.send("pong") }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { synchronized(lock) { live.remove(me, webSocket) } }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { synchronized(lock) { live.remove(me, webSocket) } }
            }
            path.startsWith("/api/relay/chirp/room/") && lines.containsKey(path.substringAfterLast('/')) -> room(path.substringAfterLast('/'), me)
            else -> return MockResponse().setResponseCode(404)
        }
        MockResponse().withWebSocketUpgrade(l)
    }

    /** A line's room: who is in it, the floor (one holder at a time), voice frames to the others. */
    private fun room(line: String, me: String) = object : WebSocketListener() {
        fun others(ws: WebSocket) = rooms[line]?.members?.keys?.filter { it !== ws }.orEmpty()
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                val r = rooms.getOrPut(line) { Room() }
                others(webSocket).forEach { it.send("{\"t\":\"join\"}") }
                r.members[webSocket] = me
                webSocket.send(JSONObject().put("t", "hello").put("who", JSONArray(r.members.values)).toString())
            }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) {
                val r = rooms[line] ?: return
                when (if (text == "ping") text else try { JSONObject(text).optString("t") } catch (_: Exception) { "" }) {
                    "ping" -> webSocket.send("pong")
                    "take" -> if (r.floor == null || r.floor === webSocket) { r.floor = webSocket; others(webSocket).forEach { it.send("{\"t\":\"floor\"}") } }
                        else webSocket.send("{\"t\":\"error\",\"reason\":\"floor held\"}")
                    "free" -> if (r.floor === webSocket) { r.floor = null; others(webSocket).forEach { it.send("{\"t\":\"free\"}") } }
                    "bye" -> leave(webSocket)
                }
            }
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { synchronized(lock) { others(webSocket).forEach { it.send(bytes) } } }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = leave(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)
        /** One leaves: with fewer than two left, the line has ended for the rest. */
        fun leave(ws: WebSocket) {
            synchronized(lock) {
                val r = rooms[line] ?: return
                if (r.members.remove(ws) == null) return
                if (r.floor === ws) r.floor = null
                if (r.members.size < 2) r.members.keys.forEach { it.send("{\"t\":\"end\"}") }
                if (r.members.isEmpty()) rooms.remove(line)
            }
        }
    }

    /** Serves HTTPS on [tlsPort] (0: any free port, -1: none) and HTTP on [httpPort] (same), on loopback. */
    fun start(tlsPort: Int, httpPort: Int, keystore: File?, password: String): ServiceHost {
        val loop = InetAddress.getLoopbackAddress()
        fun server(ssl: SSLContext?, port: Int) = MockWebServer().apply {
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = serve(request) }
            ssl?.let { useHttps(it.socketFactory, false) }
            start(loop, port)
        }
        if (tlsPort >= 0 && keystore != null) {
            val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password.toCharArray()) } }
            val ssl = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password.toCharArray()) }.keyManagers, null, null)
            }
            servers += server(ssl, tlsPort)
        }
        if (httpPort >= 0) servers += server(null, httpPort)
        return this
    }

    /** The ports served: HTTPS first when there is one. */
    fun ports(): List<Int> = servers.map { it.port }

    fun stop() { servers.forEach { it.shutdown() }; servers.clear() }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val ks = System.getProperty("host.keystore")?.let { File(it) }
            val host = ServiceHost().start(
                if (ks == null) -1 else (System.getProperty("host.port") ?: "443").toInt(),
                (System.getProperty("host.http") ?: "-1").toInt(), ks, System.getProperty("host.keystore.password") ?: "changeit")
            println("service host stand-in on loopback ports ${host.ports()}")
            Thread.currentThread().join()
        }
    }
}
