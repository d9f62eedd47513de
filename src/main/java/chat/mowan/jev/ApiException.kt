/*
 * Exception for a failed request that keeps the route, optional HTTP status and response text; the
 * message cuts the text to 120 characters.
 */
package chat.mowan.jev

class ApiException(
    val route: String,
    val status: Int?,
    val snippet: String,
) : RuntimeException(buildMessage(route, status, snippet)) {
    companion object {
        fun buildMessage(route: String, status: Int?, snippet: String): String =
            if (status != null) "$route HTTP $status：${snippet.take(120)}" else "$route 请求失败：${snippet.take(120)}"
    }
}
