/*
 * Pairs a message's side label with its text.
 */
package chat.mowan.core

data class Msg(
    val side: String,
    val text: String
)
