/*
 * Groups purpose domains under one category code and display label.
 */
package chat.mowan.core.config

data class PurposeCategory(
    val code: String,
    val label: String,
    val domains: List<PurposeDomain>,
)
