package chat.mowan.core.config

/**
 * Methodology library parsed from strategy_<domain>.json. A payload with the wrong domain or
 * no roles is rejected at parse.
 */
data class StrategyLibrary(
    val version: Int,
    val domain: String,
    val source: String,
    val methodologyBase: String,
    val redLines: List<String>,
    val roles: Map<String, RoleStrategy>,
)
