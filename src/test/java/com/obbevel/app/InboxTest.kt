package com.obbevel.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.obbevel.app.data.AppSession
import com.obbevel.app.data.InboxFilter
import com.obbevel.app.data.InboxStore
import com.obbevel.app.data.Nav
import com.obbevel.app.net.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class InboxTest : AppTest() {
    private fun ids() = InboxStore.items.map { it.id }

    @Test fun listShowsConversationsWithCountsAndATapOpensOne() {
        signedIn()
        waitFor("Priya Nair")
        waitFor("All 33")
        waitFor("Unread 1")
        waitFor("Sorry! Sending a replacement.")
        click("★ Priya Nair")
        assertEquals("c1", Nav.chatId)
        waitFor("It ships today.")
    }

    @Test fun filterAndSearchReloadWithThem() {
        signedIn()
        click("Unread 1")
        until { ids() == listOf("c1") }
        gone("Rahul")
        click("All 33")
        waitFor("Priya Nair")
        ui.onNodeWithText("Search").performTextInput("pune")
        until { ids() == listOf("c2") }
        waitFor("Rahul")
        gone("Priya Nair")
    }

    @Test fun scrollingToTheEndLoadsTheNextPage() {
        signedIn()
        until { ids().size == 30 }
        ui.onAllNodes(hasScrollToIndexAction())[1].performScrollToIndex(29) // [0] is the filter chips
        until { ids().size == 33 }
        assertEquals(33, ids().toSet().size)
    }

    @Test fun syncWhileTheListShowsBringsAnIncomingMessage() {
        signedIn()
        waitFor("Rahul")
        stubCall("/stub/webhook", """{"conversationId":"c2","text":"Is it in stock?"}""")
        ui.mainClock.advanceTimeBy(10_000)
        waitFor("Is it in stock?", 15_000)
        until { ids().first() == "c2" }
    }

    /** A sync delta inserts, moves or drops rows as the current filter says. */
    @Test fun syncDeltaMergesByTheFilter() {
        signedIn()
        click("Unassigned 31")
        until { InboxStore.filter == InboxFilter.Unassigned && ids().size == 30 && "c129" !in ids() }
        stubCall("/stub/webhook", """{"conversationId":"c129","text":"Still there?"}""")
        runBlocking { InboxStore.sync() }
        assertEquals("c129", ids().first()) // inserted
        stubCall("/stub/webhook", """{"conversationId":"c110","text":"Hello again"}""")
        runBlocking { InboxStore.sync() }
        assertEquals(listOf("c110", "c129"), ids().take(2)) // moved to the top
        val token = runBlocking { Api.token(null) }
        stubCall("/api/whatsapp/inbox/conversations/c110", """{"assignedUserId":"u1"}""", token, "PATCH")
        runBlocking { InboxStore.sync() }
        assertEquals("c129", ids().first()) // dropped: no longer unassigned
        assertEquals(30, ids().size)
    }

    @Test fun settingsSwitchesBusinessAndSignsOut() {
        signedIn()
        waitFor("Priya Nair")
        ui.onNodeWithContentDescription("Settings").performClick()
        waitFor("asha@acme.example")
        waitFor("admin · +91 80000 11111 · WhatsApp connected")
        click("Beta Cafe")
        waitFor("Meera Iyer")
        gone("Priya Nair")
        assertEquals("b2", AppSession.businessId)
        waitFor("All 1")
        ui.onNodeWithContentDescription("Settings").performClick()
        click("Sign out")
        waitFor("Sign in to your team inbox")
    }

    @Test fun backClosesSettingsThenTheChatThenLeavesTheList() {
        signedIn()
        click("★ Priya Nair")
        Nav.showSettings = true
        waitFor("Switch business")
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("It ships today.")
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Search")
        assertEquals(null, Nav.chatId)
    }
}
