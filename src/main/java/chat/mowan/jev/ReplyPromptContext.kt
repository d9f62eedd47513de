/*
 * Holds reply-prompt inputs, each defaulting to empty or null, so callers set only the fields they
 * know.
 */
package chat.mowan.jev

import chat.mowan.core.config.RoleStrategy

data class ReplyPromptContext(
    val purposeSummary: String = "",
    val roleLabel: String = "",
    val roleStrategy: RoleStrategy? = null,
    val globalRedLines: List<String> = emptyList(),
    val tones: List<String> = emptyList(),
)
