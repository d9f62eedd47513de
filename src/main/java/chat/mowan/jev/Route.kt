/*
 * Defines three string constants naming the reply, judge and vision interfaces.
 */
package chat.mowan.jev

object Route {
    const val REPLY = "回复接口"
    const val JUDGE = "判断接口"
    const val VISION = "视觉接口"
}
