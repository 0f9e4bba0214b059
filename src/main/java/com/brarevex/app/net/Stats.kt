package com.brarevex.app.net

import android.content.Context
import com.brarevex.app.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private const val STATS_URL = "https://stats.example/api/track"

/** Best-effort usage events. Nothing is sent before [init]; failures are ignored. */
object Stats {
    @Volatile private var ready = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val http: HttpClient by lazy {
        HttpClient(OkHttp) {
            install(HttpTimeout) {
                requestTimeoutMillis = 10_000
                connectTimeoutMillis = 5_000
            }
        }
    }

    fun init(context: Context) {
        ready = true
    }

    fun track(event: String, props: Map<String, String>) {
        if (!ready) return
        val body = buildJsonObject {
            put("event", event)
            putJsonObject("props") { props.forEach { (k, v) -> put(k, v) } }
            put("app_version", BuildConfig.VERSION_NAME)
            put("ts", System.currentTimeMillis())
        }
        scope.launch {
            runCatching {
                http.post(STATS_URL) {
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }
            }
        }
    }
}
