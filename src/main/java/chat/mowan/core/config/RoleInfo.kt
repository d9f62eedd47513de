package chat.mowan.core.config

/** Display data of a role code. */
data class RoleInfo(val label: String)
