package com.elbelix.app

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's own package, which the list leaves out and the store and share links name.
 */
const val OWN = BuildConfig.APPLICATION_ID

fun base64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

/**
 * The own entry has no time or thumb; only its dl_count is read.
 */
fun catalogue(meta: String = base64("org.test.launcher;org.test.APPLY")) = """{"meta":"$meta","themes":[
    {"title":"Old","pack":"t.old","time":1,"thumb":""},
    {"title":"New","pack":"t.new","time":3,"thumb":""},
    {"title":"Installed","pack":"t.installed","time":2,"thumb":""},
    {"title":"This app","pack":"$OWN","dl_count":7000}]}"""

/** Factory is one object for the whole run: each test starts from its first state. */
fun resetFactory() {
    // Blank PACKAGE and ACTION mean no launcher is known; 500 is the downloads figure shown when
    // none is read.
    ThemeHelper.Factory.PACKAGE = ""
    ThemeHelper.Factory.ACTION = ""
    ThemeHelper.Factory.downloads = 500
    ThemeHelper.Factory.loading = false
}

/** Serves [json] as the catalogue on the port that properties_url names. */
fun serve(json: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0).apply {
    createContext("/properties.json") { exchange ->
        val body = json.toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    start()
}

/**
 * The name must match the file the app reads its saved copy from in the cache folder.
 */
fun saveCatalogue(activityCacheDir: File, json: String) = File(activityCacheDir, "properties.json").writeText(json)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for the catalogue worker, then runs what it posted to the main looper. */
fun awaitLoad() {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + 10_000
    // The first idle runs the start's posts; the loop then waits while loading is true, for 10 s
    // at most.
    looper.idle()
    while (ThemeHelper.Factory.loading && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        looper.idle()
    }
    // Runs whatever the worker posted as it finished.
    looper.idle()
}

/**
 * setup() takes the activity through create, start and resume before the catalogue load is
 * awaited.
 */
fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { awaitLoad() }

/** The texts of the list's rows below the header: theme titles, or the empty row's words. */
fun MainActivity.rows(): List<String> {
    val list = findViewById<RecyclerView>(R.id.recy)
    // Starts at 1 to skip the header row at 0.
    return (1 until list.childCount).map {
        val row = list.getChildAt(it)
        (row.findViewById<TextView>(R.id.tv_holder) ?: row as TextView).text.toString()
    }
}
