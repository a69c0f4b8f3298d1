package com.obbevel.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import com.obbevel.app.data.Format
import com.obbevel.app.data.InboxStore
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatTest : AppTest() {
    private fun open(email: String = "asha@acme.example", password: String = "secret1") {
        signedIn(email, password)
        click("★ Priya Nair")
        waitFor("Sorry! Sending a replacement.")
    }

    private fun show(key: String) = ui.onNode(hasScrollToKeyAction()).performScrollToKey(key)

    private fun type(field: String, text: String) = ui.onNodeWithText(field).performTextInput(text)

    private fun hasDraft(text: String) = ui.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun replyToFirstMessage() {
        show("m1")
        ui.onNode(hasText("Hi, where is my order #1042?", true) and !hasText("It ships today.", true)).performTouchInput { longClick() }
        waitFor("Replying to: Hi, where is my order #1042?")
    }

    private fun <T> onActivity(block: (Activity) -> T): T { var r: T? = null; scenario!!.onActivity { r = block(it) }; return r!! }

    @Test fun transcriptShowsEachKindOfMessageAndMarksItRead() {
        open()
        waitFor(Format.dayHeader(Format.day(Instant.now().minusSeconds(600))))
        waitFor("Message failed to send because more than 24 hours")
        waitFor("📄 invoice-1042.pdf  30 B")
        until { ui.onAllNodesWithContentDescription("Image").fetchSemanticsNodes().isNotEmpty() }
        show("m4")
        waitFor("Order update")
        waitFor("Track order")
        show("m3")
        waitFor("Internal note · Asha Rao")
        show("m2")
        waitFor("It ships today.")
        until { InboxStore.conversation("c1")?.unreadCount == 0 }
    }

    @Test fun olderPagesLoadAtTheTop() {
        signedIn()
        repeat(55) { stubCall("/stub/webhook", """{"conversationId":"c2","text":"Ping $it"}""") }
        click("Rahul")
        waitFor("Ping 54")
        // Scrolling to the top loads the page before it, which holds the first message.
        until { runCatching { show("older") }; runCatching { show("m8") }.isSuccess }
        waitFor("Do you deliver to Pune?")
    }

    @Test fun pollBringsANewMessageAndMarksItRead() {
        open()
        stubCall("/stub/webhook", """{"conversationId":"c1","text":"Any update?"}""")
        ui.mainClock.advanceTimeBy(5_000)
        waitFor("Any update?")
        until { Regex("POST \\S+/c1/read").findAll(stubLog()).count() == 2 }
    }

    @Test fun replyToAMessage() {
        open()
        replyToFirstMessage()
        type("Message", "On its way")
        click("Send")
        until { ui.onAllNodes(hasText("On its way", true) and hasText("Priya Nair", true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aViewerWritesNotesOnlyAndStaysInNoteMode() {
        open("vikram@acme.example", "secret2")
        ui.onAllNodesWithText("Templates").assertCountEquals(0)
        ui.onAllNodesWithText("Attach").assertCountEquals(0)
        type("Internal note", "Called the customer")
        click("Send")
        waitFor("Internal note · Vikram Shah")
        ui.onNodeWithText("Internal note").assertExists()
    }

    @Test fun aOneOffNoteEndsNoteModeAndAFailedSendGivesBackDraftAndReplyTarget() {
        open()
        click("Note")
        type("Internal note", "Check stock")
        click("Send")
        waitFor("Check stock")
        until { ui.onAllNodesWithText("Message").fetchSemanticsNodes().isNotEmpty() }
        replyToFirstMessage()
        type("Message", "Lost?")
        stub.destroy()
        click("Send")
        waitFor("Can't reach Tabli.")
        waitFor("Replying to: Hi, where is my order #1042?")
        until { hasDraft("Lost?") }
    }

    @Test fun retryReplacesTheFailedRow() {
        open()
        click("Retry")
        gone("Message failed to send")
        gone("Retry")
        ui.onAllNodesWithText("Sorry! Sending a replacement.", true).assertCountEquals(1)
    }

    @Test fun templateIsFilledInAndSent() {
        open()
        click("Templates")
        type("Search", "order")
        click("order_update")
        type("1: e.g. Priya", "Ravi")
        type("2: e.g. 1042", "77")
        click("Send template")
        gone("Send template")
        waitFor("Hi Ravi, your order 77 has shipped.")
    }

    @Test fun quickReplyGoesIntoTheDraft() {
        open()
        ui.onNodeWithText("Quick replies").performScrollTo().performClick()
        type("Search", "thank")
        click("/thanks")
        until { hasDraft("Thank you for shopping with Acme Store!") }
    }

    @Test fun aPickedFileIsSentWithItsCaption() {
        open()
        click("Attach")
        val file = File(TabliApp.instance.cacheDir, "files/list.txt").apply { parentFile!!.mkdirs(); writeText("hello") }
        onActivity { // a picker hands back a content URI; here the app's own FileProvider plays the picking app
            val request = shadowOf(it).nextStartedActivityForResult
            val uri = FileProvider.getUriForFile(it, "com.obbevel.app.files", file)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitFor("list.txt · 5 B")
        type("Caption", "Price list")
        click("Send file")
        waitFor("📄 list.txt  5 B")
        waitFor("Price list")
    }

    @Test fun aFileOpensInAnotherAppAndAnImageInTheViewer() {
        open()
        click("📄 invoice-1042.pdf  30 B")
        until { onActivity { shadowOf(it).peekNextStartedActivity() != null } }
        val view = onActivity { shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("com.obbevel.app.files", view.data!!.authority)
        assertEquals(30L, File(TabliApp.instance.cacheDir, "files/invoice-1042.pdf").length())
        until { ui.onAllNodesWithContentDescription("Image").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("Image").performClick()
        until { ui.onAllNodesWithContentDescription("Image").fetchSemanticsNodes().size == 2 }
        ui.onAllNodesWithContentDescription("Image")[1].performClick() // a tap closes the viewer
        until { ui.onAllNodesWithContentDescription("Image").fetchSemanticsNodes().size == 1 }
    }

    @Test fun aManagerSetsStatusStarAndAssignee() {
        open()
        fun pick(item: String) { ui.onNodeWithContentDescription("Manage").performClick(); click(item) }
        pick("Mark Pending")
        waitFor("Pending · Asha Rao")
        pick("Unstar")
        gone("★ Priya Nair")
        pick("Unassign")
        waitFor("Pending · Unassigned")
        pick("Assign to me")
        waitFor("Pending · Asha Rao")
    }
}
