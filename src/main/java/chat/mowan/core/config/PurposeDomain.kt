package chat.mowan.core.config

/** A leaf of a purpose category. */
data class PurposeDomain(
    val code: String,
    val label: String,
    val available: Boolean,
    val toneSet: String?,    // key into PurposeConfig.toneSets, null when unset
    val fields: List<ConfigField> = emptyList(),
    // Role codes this domain exposes.
    val roles: List<String> = emptyList(),
    val terminal: Boolean = false,
)
