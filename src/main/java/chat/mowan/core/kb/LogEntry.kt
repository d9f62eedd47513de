package chat.mowan.core.kb

/** 与某联系人的一条往来记录。 */
data class LogEntry(
    val side: String,
    val text: String,
)
