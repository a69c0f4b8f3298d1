package com.obbevel.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Time / phone formatting, device-timezone aware. */
object Format {
    /**
     * A getter, so a timezone change on the device applies to the next call.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()
    private val timeFmt = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    private val shortDate = DateTimeFormatter.ofPattern("dd/MM/yy")
    private val weekday = DateTimeFormatter.ofPattern("EEEE")
    private val longDate = DateTimeFormatter.ofPattern("d MMMM yyyy")

    fun instant(s: String?): Instant? = s?.let { runCatching { Instant.parse(it) }.getOrNull() }

    fun phone(waId: String?): String {
        val d = waId?.filter { it.isDigit() }.orEmpty()
        if (d.isEmpty()) return "Unknown"
        return if (d.length == 12 && d.startsWith("91")) {
            "+91 ${d.substring(2, 7)} ${d.substring(7)}"
        } else {
            "+$d"
        }
    }

    /** Short localized time of day for a message timestamp. */
    fun time(i: Instant): String = timeFmt.format(i.atZone(zone))

    /** Conversation-row time: time today, "Yesterday", weekday this week, else dd/MM/yy. */
    fun listTime(s: String?): String {
        val inst = instant(s) ?: return ""
        val date = inst.atZone(zone).toLocalDate()
        val days = ChronoUnit.DAYS.between(date, LocalDate.now(zone))
        return when {
            // Zero or negative, so timestamps slightly in the future from clock skew still show as
            // a time.
            days <= 0L -> time(inst)
            days == 1L -> "Yesterday"
            days < 7L -> weekday.format(date)
            else -> shortDate.format(date)
        }
    }

    /** The calendar day of an instant, for message-list date separators. */
    fun day(i: Instant): LocalDate = i.atZone(zone).toLocalDate()

    /** Separator label: Today / Yesterday / full date. */
    fun dayHeader(day: LocalDate): String {
        // Future days give a negative count and fall through to the full date.
        val days = ChronoUnit.DAYS.between(day, LocalDate.now(zone))
        return when (days) {
            0L -> "Today"
            1L -> "Yesterday"
            else -> longDate.format(day)
        }
    }

    /** Bytes to a short human size, e.g. "2.4 MB" or "650 KB". */
    fun fileSize(bytes: Long?): String {
        if (bytes == null || bytes <= 0) return ""
        return when {
            // Binary units: 2,516,582 bytes gives "2.4 MB". Locale.US keeps the decimal separator
            // a dot.
            bytes >= 1_048_576 -> String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
            // Integer division truncates, so 1,535 bytes shows as "1 KB".
            bytes >= 1024 -> "${bytes / 1024} KB"
            else -> "$bytes B"
        }
    }
}
