package chat.mowan.core

/** 一个聊天页面的快照：应用、对方昵称（标题）与可见消息。 */
data class ChatSnapshot(
    val app: String?,
    val title: String?,
    val messages: List<Msg>,
)
