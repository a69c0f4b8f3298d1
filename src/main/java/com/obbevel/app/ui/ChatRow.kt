package com.obbevel.app.ui

import com.obbevel.app.data.Message
import java.time.LocalDate

// A row of the chat list: either a day separator or a message, each with a stable key.
sealed interface ChatRow {
    val key: String

    data class Day(val day: LocalDate) : ChatRow {
        /**
         * The prefix keeps day keys apart from message ids, which are used unchanged.
         */
        override val key: String = "day-$day"
    }

    data class Msg(val m: Message) : ChatRow {
        override val key: String = m.id
    }
}
