/*
 * Makes names compare equal across spacing and case, so " Wang  Li " becomes "wang li".
 */
package chat.mowan.core.kb

/** 知识库的名字规则。 */
object KbStore {
    private val SPACES = Regex("\\s+")

    /** 去首尾空白、内部空白折叠为一个空格、转小写；null 仍为 null。 */
    fun normalizeName(name: String?): String? =
        name?.trim()?.replace(SPACES, " ")?.lowercase()
}
