package chat.mowan.core.kb

/** 保存的联系人：名字与别名。 */
data class Contact(
    val id: String,
    val name: String,
    val aliases: List<String> = emptyList(),
)
