/*
 * Pairs an access token with its refresh token and an integer expiry.
 */
package chat.mowan.jev

data class TokenPair(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
)
