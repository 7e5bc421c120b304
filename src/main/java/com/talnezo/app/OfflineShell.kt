/*
 * Serves the web app's shell from local copies when the device is offline, and keeps a downloaded
 * copy current while it is online. WebView requests for the app host reach serve(), which, when
 * offline, uses ShellPick to pick between the saved copy on disk and the copy bundled in assets,
 * then answers with that copy's bytes. refresh() runs update() on a background thread to fetch
 * version.json, shell.json and every listed file into a fresh directory, then switches the
 * "current" pointer to it. serve, ready, servedVersion and refresh call start() first. The
 * volatile fields cache the parsed copies and the connectivity answer across calls.
 */
package com.talnezo.app

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.getcapacitor.Bridge
import com.talnezo.app.mesh.MeshService
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.json.JSONObject

object OfflineShell {
    private const val PREFS = "padd_offline_shell"
    private const val HOST = Brand.APP_HOST
    private const val BASE = "https://" + Brand.APP_HOST
    private const val HOUR = 60L * 60 * 1000

    /**
     * Set inside the synchronized block before any work, so start() runs its body once per process
     * even if that body throws.
     */
    @Volatile private var started = false
    /**
     * Cleared whenever copy directories are deleted or replaced, so the next current() reads the
     * pointer file again.
     */
    @Volatile private var copyCache: Copy? = null
    /**
     * Together with builtinCache, the bundled manifest is parsed once; a failed parse caches null
     * for the rest of the process.
     */
    @Volatile private var builtinRead = false
    @Volatile private var builtinCache: Builtin? = null
    /**
     * Set before the download thread starts and cleared in its finally block, so refresh() skips
     * while a download is running.
     */
    @Volatile private var busy = false
    @Volatile private var onlineAt = 0L
    @Volatile private var onlineWas = true

    /**
     * Runs lazily from the public entry points rather than at app startup, so the first request
     * pays for the package lookup and the directory scan.
     */
    private fun start(c: Context) {
        synchronized(this) {
            if (started) return
            started = true
            val a = c.applicationContext
            try {
                val info = a.packageManager.getPackageInfo(a.packageName, 0)
                val apk = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
                val p = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // The default of -1 treats a fresh install as a new build too.
                if (p.getLong("apk", -1) != apk) {
                    // made by another build: drop copies older than what ships in it,
                    // let everything get asked again
                    val floor = builtin(a)?.version?.takeIf { it.isNotEmpty() }
                    floor?.let {
                        root(a).listFiles()?.forEach { d ->
                            if (d.isDirectory && !d.name.startsWith(".") && ShellPick.compare(d.name, it) < 0) {
                                d.deleteRecursively()
                            }
                        }
                        copyCache = null
                    }
                    // Removing "checked" makes the next refresh() ignore the hourly limit.
                    p.edit().remove("checked").putLong("apk", apk).apply()
                }
            } catch (e: Exception) {
                Log.w("PaddShell", "start: ${e.javaClass.simpleName} ${e.message}")
            }
            // This only logs which source will serve; it does not change what serve() returns.
            val saved = current(a); val built = builtin(a)
            when (ShellPick.choose(saved?.version, built?.version)) {
                ShellPick.Source.SAVED -> Log.i("PaddShell", "serving saved v${saved?.version}")
                ShellPick.Source.BUILTIN -> Log.i("PaddShell", "serving builtin v${built?.version}")
                else -> Log.i("PaddShell", "serving none")
            }
        }
    }

    // ── local copies ────────────────────────────────────────────────
    private fun root(c: Context) = File(c.filesDir, "shell")

    /**
     * Maps each manifest entry, query included, to an asset path under "shell"; for example
     * "/app.js?v=3" becomes "shell/app.js" and "/" becomes "shell/index.html". The keys keep the
     * query, so serve() must build its lookup key the same way.
     */
    private fun builtin(c: Context): Builtin? {
        if (builtinRead) return builtinCache
        builtinCache = runCatching {
            val t = c.assets.open("shell/shell.json").use { it.readBytes().decodeToString() }
            val o = JSONObject(t)
            val arr = o.getJSONArray("files")
            val m = HashMap<String, String>()
            for (i in 0 until arr.length()) {
                val entry = arr.optString(i)
                m[entry] = "shell" + entry.substringBefore('?').let { if (it == "/") "/index.html" else it }
            }
            Builtin(o.optString("version"), m)
        }.getOrNull()
        builtinRead = true
        return builtinCache
    }

    /**
     * The file root/current holds a directory id, and copy.json in that directory maps each
     * request key to {f: stored file name, type: saved content type}. A blank pointer, a missing
     * file or bad JSON gives null. The id, not copy.json's version field, becomes Copy.version;
     * update() writes the two equal.
     */
    private fun current(c: Context): Copy? {
        // The cached copy is reused only while its directory still exists.
        copyCache?.let { if (it.dir.isDirectory) return it }
        val id = runCatching { File(root(c), "current").readText().trim() }.getOrDefault("")
        if (id.isEmpty()) return null
        val dir = File(root(c), id)
        val j = try { JSONObject(File(dir, "copy.json").readText()) } catch (e: Exception) { return null }
        val fj = j.optJSONObject("files") ?: return null
        val m = HashMap<String, Pair<String, String>>()
        for (k in fj.keys()) fj.optJSONObject(k)?.let { m[k] = Pair(it.optString("f"), it.optString("type")) }
        return Copy(dir, id, m, j.optString("csp", "")).also { copyCache = it }
    }

    // ── who answers a request ───────────────────────────────────────
    private fun online(c: Context): Boolean {
        // serve() runs for every request the page makes, so the connectivity
        // answer is reused for up to two seconds instead of asked each time
        val now = System.currentTimeMillis()
        // For example, fifty requests within one second cost a single MeshService call.
        if (now - onlineAt > 2000) { onlineWas = MeshService.online(c); onlineAt = now }
        return onlineWas
    }

    /** Is there anything to serve from — i.e. will serve() answer offline? */
    fun ready(c: Context): Boolean {
        start(c)
        // True only while offline, since serve() returns null for every request when online.
        return !online(c) && (current(c) != null || builtin(c) != null)
    }

    /** The version the offline shell will actually serve. */
    fun servedVersion(c: Context): String {
        start(c)
        return when (ShellPick.choose(current(c)?.version, builtin(c)?.version)) {
            ShellPick.Source.SAVED -> current(c)?.version ?: ""
            ShellPick.Source.BUILTIN -> builtin(c)?.version ?: ""
            else -> ""
        }
    }

    /**
     * A script to run inside the page: when the service worker's caches hold a
     * shell older than [version], it unregisters the workers, deletes those
     * caches and reloads, at most once per session.
     */
    fun staleWorkerScript(version: String): String {
        // For example "v1.2-beta" becomes "1.2". An empty result yields an empty script, so
        // nothing needs to be injected.
        val v = version.removePrefix("v").replace(Regex("[^0-9.]"), "")
        if (v.isEmpty()) return ""
        return "(async()=>{try{if(!window.caches||!navigator.serviceWorker)return;" +
            "const n=s=>String(s).replace(/^v/,'').split('.').map(x=>parseInt(x,10)||0);" +
            "const lt=(a,b)=>{a=n(a);b=n(b);for(let i=0;i<3;i++){if((a[i]||0)!==(b[i]||0))return (a[i]||0)<(b[i]||0)}return false};" +
            "const ks=(await caches.keys()).filter(k=>k.indexOf('padd-shell-')===0);" +
            "if(!ks.some(k=>lt(k.slice(11),'$v')))return;" +
            "if(sessionStorage.getItem('padd.swfix'))return;sessionStorage.setItem('padd.swfix','1');" +
            "for(const r of await navigator.serviceWorker.getRegistrations())await r.unregister();" +
            "for(const k of ks)await caches.delete(k);location.reload()}catch(e){}})()"
    }

    fun serve(c: Context, bridge: Bridge, req: WebResourceRequest): WebResourceResponse? {
        val u = req.url ?: return null
        // Anything other than a GET over https to the app host goes to the WebView's normal
        // handling.
        if (req.method != "GET" || u.scheme != "https" || u.host != HOST) return null
        start(c)
        if (online(c)) return null // online: network + caches, nothing from us
        var path = u.path ?: "/"
        if (path.isEmpty()) path = "/"
        val html = path == "/" || path == "/index.html"
        // "/" and "/index.html" share the key "/"; other keys keep the raw query, as in
        // "/app.js?v=3", to match the manifest entries.
        val key = if (html) "/" else path + (u.encodedQuery?.let { "?$it" } ?: "")
        // serve from whichever of the saved and the built-in copy ShellPick picks
        val saved = current(c)
        val built = builtin(c)
        val pick = ShellPick.choose(saved?.version, built?.version)
        if (pick == ShellPick.Source.NONE) return null
        val copy = if (pick == ShellPick.Source.SAVED) saved else null
        val src = if (pick == ShellPick.Source.BUILTIN) built else null
        var stream: (() -> InputStream)? = null
        var typeSaved = ""
        var csp = ""
        if (copy != null) {
            // A path missing from the saved copy returns null; it does not fall back to the
            // bundled copy.
            val f = copy.files[key] ?: return null
            typeSaved = f.second
            val file = File(copy.dir, f.first)
            if (!file.isFile) return null
            csp = copy.csp
            // Streams are opened lazily inside the try below, so an I/O error yields null rather
            // than an exception.
            stream = { FileInputStream(file) }
        } else if (src != null) {
            val rel = src.files[key] ?: return null
            stream = { c.assets.open(rel) }
        } else return null
        try {
            var body = stream()
            val headers = HashMap<String, String>()
            // never let the WebView cache what is served from here
            headers["Cache-Control"] = "no-cache"
            // the document gets Capacitor's bridge script injected
            if (html) {
                // Only the HTML document gets the bridge script; other resources pass through
                // unchanged.
                body = bridge.localServer.getJavaScriptInjectedStream(body)
                // apply the policy the server sent for this document
                if (csp.isNotEmpty()) headers["Content-Security-Policy"] = csp
            }
            val mime = mimeOf(path, typeSaved)
            // A charset is given only for text-like types; for "image/png" it stays null.
            val enc = if (mime.startsWith("text/") || mime.endsWith("javascript") || mime.endsWith("json")) "UTF-8" else null
            return WebResourceResponse(mime, enc, 200, "OK", headers, body)
        } catch (e: Exception) { return null }
    }

    /**
     * A saved content type wins, with its parameters stripped ("text/css; charset=utf-8" gives
     * "text/css"), unless it is empty or application/octet-stream. The bundled copy always passes
     * "", so its file extension decides.
     */
    private fun mimeOf(path: String, saved: String): String {
        val s = saved.substringBefore(';').trim()
        if (s.isNotEmpty() && s != "application/octet-stream") return s
        when {
            path == "/" || path.endsWith(".html") -> return "text/html"
            path.endsWith(".js") || path.endsWith(".mjs") -> return "application/javascript"
            path.endsWith(".css") -> return "text/css"
            path.endsWith(".svg") -> return "image/svg+xml"
            path.endsWith(".woff2") -> return "font/woff2"
            path.endsWith(".webmanifest") -> return "application/manifest+json"
            path.endsWith(".txt") -> return "text/plain"
        }
        return URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
    }

    // ── keeping the copy current — when the app is online, at most once
    // per hour, unless no saved copy is being served ─────────────────────
    fun refresh(ctx: Context) {
        val c = ctx.applicationContext
        start(c)
        // Asks MeshService directly instead of using the two-second cached answer.
        if (busy || !MeshService.online(c)) return
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // always ask while no saved copy is the one served
        val notSaved = ShellPick.choose(current(c)?.version, builtin(c)?.version) != ShellPick.Source.SAVED
        // For example, if the last check was 30 minutes ago and the saved copy is being served,
        // nothing happens.
        if (now - p.getLong("checked", 0) < HOUR && !notSaved) return
        busy = true
        Thread {
            try {
                // "checked" is written only when update() returns true; a false result or an
                // exception leaves it unchanged, so the next refresh() tries again.
                if (update(c)) p.edit().putLong("checked", System.currentTimeMillis()).apply()
            } catch (e: Exception) {
                Log.w("PaddShell", "refresh: ${e.javaClass.simpleName} ${e.message}")
            } finally { busy = false }
        }.start()
    }

    private class Got(val bytes: ByteArray, val type: String, val csp: String)

    /**
     * Any non-200 status or network failure throws, which ends update() and is logged by
     * refresh().
     */
    private fun get(path: String): Got {
        val c = (URL("$BASE$path").openConnection() as HttpURLConnection)
        try {
            c.useCaches = false
            c.connectTimeout = 15000
            c.readTimeout = 30000
            c.setRequestProperty("Cache-Control", "no-cache")
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode} $path")
            val b = c.inputStream.use { it.readBytes() }
            return Got(b, c.contentType ?: "", c.getHeaderField("Content-Security-Policy") ?: "")
        } finally { c.disconnect() }
    }

    private fun update(a: Context): Boolean {
        // downloads the listed shell files of the current release into a fresh
        // directory, makes it the current copy and drops the others
        val t = System.currentTimeMillis()
        // The timestamp query gives each check a unique URL.
        val vj = JSONObject(String(get("/version.json?t=$t").bytes, Charsets.UTF_8))
        val version = vj.optString("version")
        if (version.isEmpty()) return false
        // Returns true so refresh() still records the check time.
        if (current(a)?.version == version) return true // nothing changed
        val sj = JSONObject(String(get("/shell.json?t=$t").bytes, Charsets.UTF_8))
        // If version.json and shell.json disagree, nothing is downloaded.
        if (sj.optString("version") != version) return false
        val files = sj.optJSONArray("files") ?: return false
        val root = root(a)
        root.mkdirs()
        // The staging directory is wiped on every attempt, which also clears leftovers from an
        // earlier run that gave up halfway.
        val fresh = File(root, ".new").apply { deleteRecursively(); mkdirs() }
        val map = JSONObject()
        var csp = ""
        for (i in 0 until files.length()) {
            val key = files.optString(i)
            // Entries without a leading slash are skipped and left out of the map, so serve()
            // returns null for them.
            if (!key.startsWith("/")) continue
            val g = get(key)
            // the index page must reference this version; otherwise give up for now
            if (key == "/" && !String(g.bytes, Charsets.UTF_8).contains("?v=$version")) return false
            if (key == "/") csp = g.csp
            // Files are stored under their index (f0, f1, ...), so keys with queries or slashes
            // never become file names.
            val name = "f$i"
            File(fresh, name).writeBytes(g.bytes)
            map.put(key, JSONObject().put("f", name).put("type", g.type))
        }
        File(fresh, "copy.json").writeText(
            JSONObject().put("version", version).put("files", map).put("csp", csp).toString()
        )
        val dir = File(root, version)
        dir.deleteRecursively()
        // The directory named after the version appears only after every file and copy.json have
        // been written.
        if (!fresh.renameTo(dir)) return false
        File(root, "current.tmp").writeText(version)
        // Writing to a temp file and renaming it means current() reads either the old id or the
        // new one, never a half-written one.
        File(root, "current.tmp").renameTo(File(root, "current"))
        copyCache = null
        // Removes every other version directory, including the one that was being served before.
        root.listFiles()?.forEach { if (it.isDirectory && it.name != version) it.deleteRecursively() }
        Log.i("PaddShell", "offline copy $version (${map.length()} files)")
        return true
    }

    // ── the app's logo on the bridge's own host, from the bundled assets ──
    fun local(c: Context, bridge: Bridge, req: WebResourceRequest): WebResourceResponse? {
        val u = req.url ?: return null
        if (req.method != "GET" || u.host != bridge.host) return null
        return when (u.path) {
            "/logo.png" -> try { WebResourceResponse("image/png", null, c.assets.open("public/logo.png")) } catch (e: Exception) { null }
            else -> null
        }
    }

    private class Builtin(val version: String, val files: Map<String, String>)
    /**
     * files maps a request key to its stored file name in dir and the content type saved with it.
     */
    private class Copy(val dir: File, val version: String, val files: Map<String, Pair<String, String>>, val csp: String)
}
