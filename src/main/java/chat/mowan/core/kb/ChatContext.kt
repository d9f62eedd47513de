package chat.mowan.core.kb

/** 一次对话的知识上下文：联系人、知识笔记与往来记录。 */
data class ChatContext(
    val contact: Contact?,
    val notes: List<Note> = emptyList(),
    val history: List<LogEntry> = emptyList(),
) {
    /** 启用的笔记中常驻的或带该关系标签的，每条一行“标题：内容”。 */
    fun background(relationship: String): String =
        notes.filter { it.enabled && (it.alwaysOn || relationship in it.tags) }
            .joinToString("\n") { "${it.title}：${it.content}" }
}
