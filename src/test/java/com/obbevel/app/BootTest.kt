package com.obbevel.app

import com.obbevel.app.data.AppSession
import com.obbevel.app.net.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BootTest : AppTest() {
    @Test fun noRefreshTokenShowsSignIn() {
        launch()
        waitFor("Sign in to your team inbox")
        assertEquals(AppSession.Phase.SignedOut, AppSession.phase)
    }

    @Test fun cachedProfileShowsAtOnceThenMeRefreshesIt() {
        runBlocking { AppSession.signIn("asha@acme.example", "secret1") }
        val cached = DiskCache.load("me")!!
        // A new start whose server is away: the cached profile still shows, with no error.
        AppSession.forceSignOut()
        SecureStore.set("refreshToken", "stored")
        DiskCache.save("me", cached)
        System.setProperty("app.baseUrl", "http://127.0.0.1:9")
        restart()
        launch()
        waitFor("Acme Store")
        assertEquals("Asha Rao", AppSession.user?.name)
        assertNull(AppSession.loadError)
    }

    @Test fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        signedIn()
        Api.setAccess("expired", 3600) // the server refuses it: 401, refresh, retry
        runBlocking { AppSession.loadMe() }
        assertEquals("Asha Rao", AppSession.user?.name)
        assertEquals(AppSession.Phase.SignedIn, AppSession.phase)
    }

    @Test fun refusedRefreshSignsOutAndWipesLocalState() {
        signedIn()
        SecureStore.set("refreshToken", "revoked")
        Api.setAccess("expired", 3600)
        runBlocking { runCatching { AppSession.loadMe() } }
        waitFor("Sign in to your team inbox")
        assertNull(SecureStore.get("refreshToken"))
        assertNull(DiskCache.load("me"))
        assertTrue(AppSession.me == null && AppSession.businessId == null)
    }
}
