package chat.mowan.core.config

/** The user's persisted intent, one value per field.
 *  Keyed by field.key with the selected **code** (or free text). */
data class PurposeProfile(
    val category: String,
    val domain: String,
    val fields: Map<String, String> = emptyMap(),
) {
    /** Resolve the leaf this profile points at, if still present in the config. */
    fun domain(config: PurposeConfig): PurposeDomain? =
        config.domain(category, domain)

    /** Roles this profile's domain exposes. */
    fun resolvedRoles(config: PurposeConfig): List<String> =
        domain(config)?.roles ?: emptyList()

    /** Tone set of this profile's domain, if any. */
    fun toneSet(config: PurposeConfig): ToneSet? =
        domain(config)?.toneSet?.let { config.toneSets[it] }

    /** Human summary: category, domain, then each filled field's option label
     *  (or the raw value when no option matches), joined by " · ". */
    fun summary(config: PurposeConfig): String {
        // Falls back to the raw codes when the config no longer knows them, so the summary never
        // comes out empty.
        val cat = config.category(category)?.label ?: category
        val dom = domain(config)?.label ?: domain
        // Field order follows the config, not the map; unfilled fields are dropped. With fields
        // {size: "m"} and an option m→"Medium", the output reads "Cat · Dom · Medium".
        val parts = domain(config)?.fields.orEmpty()
            .mapNotNull { f -> fields[f.key]?.let { v -> f.options.firstOrNull { it.code == v }?.label ?: v } }
        return (listOf(cat, dom) + parts).joinToString(" · ")
    }
}
