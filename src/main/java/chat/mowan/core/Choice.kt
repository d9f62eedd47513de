package chat.mowan.core

/** 一道选择题的答案：所选项、置信度与各选项概率。 */
data class Choice(
    val choice: String,
    val confidence: Double,
    val probabilities: Map<String, Double>,
)
