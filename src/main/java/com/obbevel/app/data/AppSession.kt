/*
 * Holds app-wide sign-in state as Compose-observable fields and moves the app from launch to
 * signed-in or signed-out. start hooks session expiry and runs bootstrap, which uses the stored
 * refresh token and the disk-cached profile before refreshing it through loadMe. The three sign-in
 * routes (email and password, phone code, and Google with a PKCE verifier kept in preferences
 * across the browser hop) all end in finishSignIn, which stores tokens and reloads the profile.
 * setBusiness keeps the observable field, Api's scope and preferences in step, while forceSignOut
 * wipes tokens, cache, inbox and navigation.
 */
package com.obbevel.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obbevel.app.AppConfig
import com.obbevel.app.DiskCache
import com.obbevel.app.SecureStore
import com.obbevel.app.TabliApp
import com.obbevel.app.net.Api
import com.obbevel.app.net.ApiError
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The signed-in account, the active business and its member permissions.
 * Boot is cache-first: disk cache, then GET /mobile/me.
 */
object AppSession {
    enum class Phase { Launching, SignedOut, SignedIn }

    /**
     * Starts as Launching and leaves it only once bootstrap has run, becoming SignedIn or
     * SignedOut.
     */
    var phase: Phase by mutableStateOf(Phase.Launching)
        private set
    var me: MeResponse? by mutableStateOf(null)
        private set
    /** Load failure message, set only when no `me` is available. */
    var loadError: String? by mutableStateOf(null)
        private set

    /** The business that calls are currently scoped to. */
    var businessId: String? by mutableStateOf(null)
        private set

    // ── Derived views over `me` ──
    val user: UserInfo? get() = me?.user
    val current get() = me?.current
    /**
     * Yields false when there is no profile, no current membership or no permission list, because
     * a null compared with true is false.
     */
    private fun can(p: String) = current?.permissions?.contains(p) == true
    val canReply get() = can("whatsapp.messages.reply")
    val canManage get() = can("whatsapp.conversations.manage")
    val canViewInbox get() = can("whatsapp.inbox.view")

    fun start() {
        // The hook is installed before bootstrap launches, so an expiry during the first loadMe
        // already leads to forceSignOut.
        Api.onSessionExpired = { scope.launch { forceSignOut() } }
        scope.launch { bootstrap() }
    }

    private suspend fun bootstrap() {
        // Without a refresh token there is no session to restore, so no network call is made.
        if (SecureStore.get(Api.REFRESH_KEY) == null) { phase = Phase.SignedOut; return }
        // Restores the last business before any request, so the first loadMe is already scoped.
        setBusiness(prefs.getString("businessId", null))
        // A corrupt or unreadable cache entry decodes to null instead of failing boot.
        me = DiskCache.load("me")?.let { runCatching { Api.json.decodeFromString(MeResponse.serializer(), it) }.getOrNull() }
        // With a cached profile the UI shows SignedIn at once and loadMe then refreshes it in
        // place.
        if (me != null) phase = Phase.SignedIn
        loadMe()
        // Also reached when loadMe failed with no cache, so the UI is SignedIn with loadError set.
        // Only a move to SignedOut made in the meantime is left alone.
        if (phase == Phase.Launching) phase = Phase.SignedIn
    }

    /** Refresh /mobile/me. */
    suspend fun loadMe() {
        try {
            val raw = Api.raw("GET", "/api/mobile/me", emptyMap())
            val info = try {
                Api.json.decodeFromString(MeResponse.serializer(), raw)
            } catch (_: Exception) {
                // Status 200 marks a reply that arrived but could not be parsed. It is raised as
                // an ApiError so the catch below handles it like any other load failure.
                throw ApiError(200, "Tabli sent a reply this version of the app can't read. Please update the app.")
            }
            // A signOut that finished while the request was in flight must win over the late
            // reply.
            if (phase == Phase.SignedOut) return // signed out mid-flight — don't resurrect
            me = info
            loadError = null
            // The active business follows the server's current membership, or becomes null when
            // there is none.
            setBusiness(info.current?.business?.id)
            DiskCache.save("me", Api.json.encodeToString(MeResponse.serializer(), info))
            phase = Phase.SignedIn
        } catch (e: CancellationException) {
            throw e // lifecycle cancellation is not a load failure
        } catch (e: ApiError) {
            // Expiry is already handled through onSessionExpired, so no message is shown.
            if (e.isSessionExpired) return
            // When a profile is already shown, a failed refresh keeps it silently instead of
            // showing an error.
            if (me == null) loadError = e.message
        }
    }

    private fun setBusiness(id: String?) {
        businessId = id
        Api.businessId = id
        // apply writes asynchronously. With SharedPreferences, putting a null string removes the
        // key.
        prefs.edit().putString("businessId", id).apply()
    }

    // ── Email + password sign-in → /mobile/auth/login ──
    suspend fun signIn(email: String, password: String) {
        val body = buildJsonObject { put("email", email); put("password", password); device() }
        // Not authed, because no access token exists yet. Network and server errors from raw
        // propagate to the caller.
        val raw = Api.raw("POST", "/api/mobile/auth/login", body = body, authed = false)
        val tokens = try {
            Api.json.decodeFromString(AuthResponse.serializer(), raw)
        } catch (_: Exception) {
            throw ApiError(200, "Tabli sent a reply this version of the app can't read. Please update the app.")
        }
        finishSignIn(tokens)
    }

    // ── Phone + WhatsApp OTP → /auth/otp/request + /mobile/auth/otp/verify ──
    suspend fun requestCode(phone: String): OtpRequestResponse {
        val body = buildJsonObject { put("phone", phone) }
        val raw = Api.raw("POST", "/api/auth/otp/request", body = body, authed = false)
        return try {
            Api.json.decodeFromString(OtpRequestResponse.serializer(), raw)
        } catch (_: Exception) {
            throw ApiError(200, "Tabli sent a reply this version of the app can't read. Please update the app.")
        }
    }

    suspend fun verifyCode(phone: String, code: String) {
        val body = buildJsonObject { put("phone", phone); put("code", code); device() }
        val raw = Api.raw("POST", "/api/mobile/auth/otp/verify", body = body, authed = false)
        val tokens = try {
            Api.json.decodeFromString(AuthResponse.serializer(), raw)
        } catch (_: Exception) {
            throw ApiError(200, "Tabli sent a reply this version of the app can't read. Please update the app.")
        }
        finishSignIn(tokens)
    }

    // ── Google → Custom Tab with a PKCE challenge at /auth/google/start;
    //    the redirect comes back through finishGoogle → /mobile/auth/google ──
    suspend fun googleAvailable(): Boolean = runCatching {
        // Any failure, including a network error or an unreadable reply, makes runCatching return
        // false.
        val raw = Api.raw("GET", "/api/auth/google/status", body = null, authed = false)
        try {
            Api.json.decodeFromString(EnabledResponse.serializer(), raw).enabled
        } catch (_: Exception) {
            throw ApiError(200, "Tabli sent a reply this version of the app can't read. Please update the app.")
        }
    }.getOrDefault(false)

    var signInError: String? by mutableStateOf(null)
    var signInBusy: Boolean by mutableStateOf(false)

    fun startGoogle(context: Context) {
        // 48 random bytes encode to 64 base64url characters. The challenge is the SHA-256 of those
        // characters, 32 bytes encoding to 43 characters.
        val verifier = b64url(ByteArray(48).also { SecureRandom().nextBytes(it) })
        val challenge = b64url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        // Kept in preferences rather than in memory so finishGoogle can still read it after the
        // browser hop.
        prefs.edit().putString("googleVerifier", verifier).apply()
        signInError = null
        val url = Uri.parse("${AppConfig.baseUrl}/api/auth/google/start").buildUpon()
            .appendQueryParameter("app", "android")
            .appendQueryParameter("challenge", challenge)
            .build()
        try {
            // If no app can open the tab, the failure becomes a visible message instead of an
            // exception.
            CustomTabsIntent.Builder().build().launchUrl(context, url)
        } catch (_: Throwable) {
            signInError = "Couldn't open Google sign-in. Is a browser installed?"
        }
    }

    /** Handle the Google sign-in redirect. */
    fun finishGoogle(uri: Uri) {
        val verifier = prefs.getString("googleVerifier", null)
        // Removed at once, so each verifier serves only one redirect. A repeated redirect finds
        // none and falls into the error branch.
        prefs.edit().remove("googleVerifier").apply()
        val code = uri.getQueryParameter("code")
        if (code != null && verifier != null) {
            scope.launch {
                signInBusy = true
                try {
                    val body = buildJsonObject { put("code", code); put("verifier", verifier); device() }
                    val raw = Api.raw("POST", "/api/mobile/auth/google", body = body, authed = false)
                    val tokens = try {
                        Api.json.decodeFromString(AuthResponse.serializer(), raw)
                    } catch (_: Exception) {
                        throw ApiError(200, "Tabli sent a reply this version of the app can't read. Please update the app.")
                    }
                    finishSignIn(tokens)
                } catch (e: ApiError) {
                    signInError = e.message
                } finally {
                    signInBusy = false
                }
            }
        } else {
            // CANCELLED maps to null, so backing out of Google shows no error.
            signInError = when (uri.getQueryParameter("error")) {
                "NO_ACCOUNT" -> "No Tabli account uses this Google email. Create your account at app.example first, then sign in here."
                "EMAIL_UNVERIFIED" -> "Your Google account's email isn't verified. Verify it with Google, or sign in another way."
                "STATE_MISMATCH" -> "That sign-in attempt expired. Please try Continue with Google again."
                "CANCELLED" -> null
                "NOT_CONFIGURED" -> "Google sign-in isn't available right now. Please use your email or WhatsApp code."
                else -> "Google didn't complete the sign-in. Please try again."
            }
        }
    }

    private suspend fun finishSignIn(r: AuthResponse) {
        // The refresh token is persisted before the access token is set and the profile is loaded.
        SecureStore.set(Api.REFRESH_KEY, r.refreshToken)
        Api.setAccess(r.accessToken, r.expiresIn)
        // Clears any previous account's business so loadMe takes the server's current one.
        setBusiness(null)
        signInError = null
        // Set before loadMe, so the UI switches immediately. A failed load leaves SignedIn with
        // loadError.
        phase = Phase.SignedIn
        loadMe()
    }

    // ── Logout — failures are ignored; local sign-out always runs ──
    suspend fun signOut() {
        SecureStore.get(Api.REFRESH_KEY)?.let {
            // Server logout is best effort, and any error it raises is swallowed.
            runCatching {
                Api.call(
                    "POST", "/api/mobile/auth/logout",
                    body = buildJsonObject { put("refreshToken", it) }, authed = false
                )
            }
        }
        forceSignOut()
    }

    /** Wipe all local state and return to sign-in. No-op when already signed out. */
    fun forceSignOut() {
        // Makes repeated expiry callbacks, or a signOut following one, harmless.
        if (phase == Phase.SignedOut) return
        SecureStore.delete(Api.REFRESH_KEY)
        Api.clearTokens()
        me = null
        loadError = null
        setBusiness(null)
        DiskCache.clear()
        InboxStore.reset()
        Nav.chatId = null
        Nav.showSettings = false
        // Set last. loadMe checks for SignedOut so a late reply cannot bring the session back.
        phase = Phase.SignedOut
    }

    /** Switch the active business: clear inbox state, re-scope calls, reload. */
    suspend fun switchBusiness(id: String) {
        // Re-selecting the current business does nothing, so the open chat and inbox are kept.
        if (id == businessId) return
        // Close the chat opened under the previous business.
        Nav.chatId = null
        // Re-scoped before the reset and reloads, so loadMe and InboxStore.reload run under the
        // new business.
        setBusiness(id)
        InboxStore.reset()
        loadMe()
        InboxStore.reload()
    }

    /**
     * Main-thread scope that nothing here cancels, so the launches above live as long as the
     * process.
     */
    val scope: CoroutineScope = MainScope()
    /**
     * A getter, so preferences are fetched from the application on each use.
     */
    private val prefs get() = TabliApp.instance.getSharedPreferences("app", Context.MODE_PRIVATE)
    /**
     * URL-safe alphabet with no '=' padding and no line breaks, as the PKCE verifier and challenge
     * require.
     */
    private fun b64url(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
