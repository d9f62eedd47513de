/*
 * One stage's id, name, key points and talk templates, built by parseStage.
 */
package chat.mowan.core.config

data class StageStrategy(
    val id: String,
    val name: String,
    val keyPoints: List<String>,
    val templates: List<TalkTemplate>,
)
