package com.obbevel.app.net

import com.obbevel.app.AppConfig
import com.obbevel.app.SecureStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The HTTP client. OkHttp + kotlinx.serialization. The two behaviours that must always hold:
 *
 *  1. every request carries the app's User-Agent, and
 *  2. an access token that has expired (or got a 401) is refreshed once and the request retried.
 */
object Api {
    @Volatile var businessId: String? = null
    const val REFRESH_KEY = "refreshToken"

    /** Invoked when a session can't be refreshed. */
    @Volatile var onSessionExpired: (() -> Unit)? = null

    val json = Json {
        ignoreUnknownKeys = true   // tolerate fields the app doesn't know
        explicitNulls = false      // omit null fields from request bodies
        coerceInputValues = true
        isLenient = true
    }

    // ─── tokens ───  The refresh lock makes concurrent callers refresh once and share the result.
    private val refreshLock = Mutex()
    @Volatile private var access: String? = null
    @Volatile private var expiresAt: Long = 0

    fun setAccess(token: String, expiresInSeconds: Int) {
        access = token
        // The 1000L keeps the multiplication in Long; 3600 seconds adds 3_600_000 ms.
        expiresAt = System.currentTimeMillis() + expiresInSeconds * 1000L
    }

    /**
     * An expiresAt of 0 makes the next token() call refresh.
     */
    fun clearTokens() { access = null; expiresAt = 0 }

    /** The whole refresh round-trip happens under the lock: concurrent callers queue and
     *  re-check, getting the token the leader just stored, so the refresh token is never
     *  sent by two callers at once. */
    internal suspend fun token(stale: String?): String = refreshLock.withLock {
        val current = access
        val stillGood = current != null && current != stale &&
            System.currentTimeMillis() < expiresAt - 60_000
        // The cached token is reused only if it differs from the caller's rejected one and has
        // more than 60 seconds left; with expiresIn 3600 it is refreshed after about 3540 seconds.
        if (stillGood) return@withLock current!!

        val refresh = SecureStore.get(REFRESH_KEY) ?: throw ApiError.sessionExpired()
        val body = JsonObject(mapOf(
            "refreshToken" to JsonPrimitive(refresh),
            "appVersion" to JsonPrimitive("1.0.0")
        ))
        val req = Request.Builder()
            .url("${AppConfig.baseUrl}/api/mobile/auth/refresh")
            .post(body.toString().toRequestBody(JSON))
            .build()
        try {
            // The refresh goes through exec directly, not run, because run would call token()
            // again while this Mutex is held, and kotlinx Mutex is not reentrant.
            val text = withContext(Dispatchers.IO) { exec(req, false).second }
            val res = json.decodeFromString<RefreshResponse>(text)
            setAccess(res.accessToken, res.expiresIn)
            res.accessToken
        } catch (e: ApiError) {
            // A rejected refresh token ends the session.
            if (e.status == 401) throw ApiError.sessionExpired() else throw e
        }
    }

    // ─── high-level calls ────────────────────────────────────────────────────
    suspend inline fun <reified T> get(path: String, query: Map<String, String> = emptyMap()): T =
        decode(raw("GET", path, query))

    suspend inline fun <reified T> send(
        method: String, path: String, body: JsonObject? = null, authed: Boolean = true
    ): T = decode(raw(method, path, body = body, authed = authed))

    /** A call whose response body is not read. */
    suspend fun call(method: String, path: String, body: JsonObject? = null, authed: Boolean = true) {
        raw(method, path, body = body, authed = authed)
    }

    inline fun <reified T> decode(text: String): T = try {
        json.decodeFromString<T>(text)
    } catch (e: Exception) {
        // Any decoding failure is reported with status 200, since the HTTP exchange itself
        // succeeded.
        throw ApiError(200, "Tabli sent a reply this version of the app can't read. Please update the app.")
    }

    // ─── the request engine ──────────────────────────────────────────────────
    suspend fun raw(
        method: String, path: String,
        query: Map<String, String> = emptyMap(),
        body: JsonObject? = null,
        authed: Boolean = true
    ): String {
        val url = (AppConfig.baseUrl + path).toHttpUrl().newBuilder().apply {
            query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()

        val requestBody = when {
            body != null -> body.toString().toRequestBody(JSON)
            // OkHttp rejects a null body for POST, PUT and PATCH, so those methods send "{}" when
            // no body is given.
            method == "GET" || method == "DELETE" -> null
            else -> "{}".toRequestBody(JSON)
        }

        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .method(method, requestBody)
            .build()

        return run(req, authed)
    }

    suspend fun upload(path: String, bytes: ByteArray, fileName: String, mimeType: String): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mimeType.toMediaType()))
            .build()
        val req = Request.Builder()
            .url("${AppConfig.baseUrl}$path")
            .post(body)
            .build()
        return run(req, true)
    }

    internal fun sign(request: Request, token: String): Request =
        request.newBuilder()
            .header("Authorization", "Bearer $token")
            .also { b -> businessId?.let { b.header("X-Business-Id", it) } }
            .build()

    private suspend fun run(request: Request, authed: Boolean): String = withContext(Dispatchers.IO) {
        if (!authed) return@withContext exec(request, false).second

        try {
            val first = token(null)
            val (status, text) = exec(sign(request, first), allow401 = true)
            if (status != 401) return@withContext text

            // Refresh once and retry.
            val second = token(first)
            val (status2, text2) = exec(sign(request, second), allow401 = true)
            // A 401 on the retry is not retried again, so each request refreshes at most once.
            if (status2 == 401) throw ApiError.sessionExpired()
            text2
        } catch (e: ApiError) {
            // The callback runs on the IO dispatcher before the error is rethrown.
            if (e.isSessionExpired) onSessionExpired?.invoke()
            throw e
        }
    }

    /** Executes one request. Throws ApiError for anything non-2xx, except a 401 when allow401 is set. */
    internal fun exec(request: Request, allow401: Boolean): Pair<Int, String> {
        val (status, text) = try {
            http.newCall(request).execute().use { response ->
                response.code to response.body?.string().orEmpty()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            throw ApiError.offline()
        }

        // A 401 is returned rather than thrown only when the caller can retry with a refreshed
        // token.
        if (status in 200..299 || (allow401 && status == 401)) return status to text

        // A body that is not a JSON object, or whose "error" or "code" is not a primitive, falls
        // back to the generic message instead of throwing here.
        val parsed = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        val message = parsed?.get("error")?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }
            ?: if (status >= 500) "Tabli had a problem. Please try again." else "Request failed ($status)"
        val code = parsed?.get("code")?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }
        throw ApiError(status, message, code)
    }

    @Serializable
    private data class RefreshResponse(val accessToken: String, val expiresIn: Int)

    private val JSON = "application/json".toMediaType()

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(180, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder()
                .header("User-Agent", AppConfig.userAgent).build())
        }
        .build()

    /** Client for media downloads. The bearer is added only to requests for our own host,
     *  so the session token is never sent to a foreign URL. */
    val mediaClient: OkHttpClient = http.newBuilder()
        .addInterceptor { chain ->
            val req = chain.request()
            // Requests to other hosts pass through without a token.
            if (!AppConfig.isOurs(req.url.toString())) return@addInterceptor chain.proceed(req)
            val token = runBlocking {
                // An ApiError becomes an IOException so the download fails like any other network
                // error.
                try { token(null) } catch (e: ApiError) { throw IOException(e.message) }
            }
            chain.proceed(sign(req, token))
        }
        .build()
}
