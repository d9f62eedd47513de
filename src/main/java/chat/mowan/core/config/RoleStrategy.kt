/*
 * One role's label, goal, red lines and stages, built by parseRole.
 */
package chat.mowan.core.config

data class RoleStrategy(
    val label: String,
    val goal: String,
    val redLines: List<String>,
    val stages: List<StageStrategy>,
)
