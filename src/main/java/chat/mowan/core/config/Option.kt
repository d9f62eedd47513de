/*
 * Pairs a machine code with a display label for one choice.
 */
package chat.mowan.core.config

data class Option(val code: String, val label: String)
