/*
 * Versioned purpose configuration holding categories with their domains, plus tone sets and roles
 * keyed by string.
 */
package chat.mowan.core.config

data class PurposeConfig(
    val version: Int,
    val categories: List<PurposeCategory>,
    val toneSets: Map<String, ToneSet>,
    val roles: Map<String, RoleInfo>,
) {
    fun category(code: String): PurposeCategory? =
        categories.find { it.code == code }

    /**
     * Returns null when either code is unknown. When codes are duplicated, the first match wins.
     */
    fun domain(categoryCode: String, domainCode: String): PurposeDomain? =
        category(categoryCode)?.domains?.find { it.code == domainCode }
}
