package chat.mowan.jev

/**
 * A failed membership call: httpStatus is the HTTP status (0 when no response came) and message the
 * server's msg, shown to the user as is.
 */
class MembershipException(
    val httpStatus: Int,
    message: String,
) : RuntimeException(message)
