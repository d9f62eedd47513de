package chat.mowan.core.config

/**
 * The **fixed role taxonomy**.
 */
object RoleCodes {
    const val CLIENT = "client"
    const val OWNER = "owner"
    const val COWORKER = "coworker"

    val ALL: List<String> = listOf(CLIENT, OWNER, COWORKER)

    /**
     * Map a raw role onto a code in [allowed]: returned as is when already allowed,
     * otherwise known aliases (buyer, seller, landlord, agent, broker, colleague)
     * are mapped. Blank, unknown or not allowed -> null.
     */
    fun normalize(raw: String?, allowed: Collection<String> = ALL): String? {
        // The allowed check is exact, so " client" misses it and is only matched after trimming
        // and lowercasing, through the alias table, which also lists the codes themselves.
        if (raw.isNullOrBlank()) return null
        if (raw in allowed) return raw
        val mapped = when (raw.trim().lowercase()) {
            CLIENT, "buyer" -> CLIENT
            OWNER, "seller", "landlord" -> OWNER
            COWORKER, "agent", "broker", "colleague" -> COWORKER
            else -> return null
        }
        // An alias whose code is not in allowed gives null.
        return mapped.takeIf { it in allowed }
    }
}
