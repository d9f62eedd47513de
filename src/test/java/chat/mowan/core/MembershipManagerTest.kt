/*
 * Runs MembershipManager against the test server and checks the exact routes each refreshStatus
 * takes. A new device registers, takes a token and reads its status, then spends a trial of 10
 * analyses, the 11th of which is refused. After a server-side grant, the next check reports
 * unlimited use and a monthly plan. The second test revokes access tokens, then refresh tokens,
 * then the whole device, and expects a longer recovery path each time. The last case shows that an
 * unreachable server raises MembershipException with status 0.
 */
package chat.mowan.core

import chat.mowan.TestSupport
import chat.mowan.TestSupport.routesDuring
import chat.mowan.jev.MembershipException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipManagerTest {

    @Test
    fun newDeviceRegistersAndSpendsItsTrialUntilAMembershipIsGranted() {
        TestSupport.server().use { server ->
            val membership = MembershipManager(TestSupport.app())
            // A fresh device needs three calls, in this order, before any status can be read.
            assertEquals(
                listOf("/device/register", "/auth/token", "/member/status"),
                server.routesDuring { membership.refreshStatus() },
            )
            with(membership.cachedStatus()!!) {
                assertFalse(isMember)
                assertEquals(10, trialRemaining)
            }
            // Each allowed call uses one trial: ten pass, the eleventh is refused, and the cached
            // status then shows 10 used and 0 left.
            repeat(10) { assertTrue(membership.canAnalyze().allowed) }
            assertFalse(membership.canAnalyze().allowed)
            with(membership.cachedStatus()!!) {
                assertEquals(0, trialRemaining)
                assertEquals(10, trialLimit)
                assertEquals(10, trialUsed)
            }

            // The grant happens only on the server; the next canAnalyze picks it up and also
            // updates the cached plan and days.
            server.grantMembership(membership.clientId, "monthly", 30)
            assertTrue(membership.canAnalyze().unlimited)
            with(membership.cachedStatus()!!) {
                assertTrue(isMember)
                assertEquals("monthly", planType)
                assertEquals(30, remainingDays)
            }
        }
    }

    @Test
    fun rejectedTokensAreRenewedFromRefreshSecretOrANewRegistration() {
        TestSupport.server().use { server ->
            val membership = MembershipManager(TestSupport.app())
            membership.refreshStatus()
            // Tokens that expire within the skew make the next call refresh first.
            server.tokenLifetimeSeconds = 30
            // With the access token revoked, the expected path is a rejected status call, a new
            // token from the client secret, then the status again.
            server.revokeTokens()
            assertEquals(
                listOf("/member/status", "/auth/token", "/member/status"),
                server.routesDuring { membership.refreshStatus() },
            )
            // The token issued above has only 30 seconds to live, so this call refreshes before
            // asking for status.
            assertEquals(
                listOf("/auth/refresh", "/member/status"),
                server.routesDuring { membership.refreshStatus() },
            )
            // With the refresh token revoked as well, the refresh fails and the client secret is
            // used instead.
            server.revokeTokens(refreshToo = true)
            assertEquals(
                listOf("/auth/refresh", "/auth/token", "/member/status"),
                server.routesDuring { membership.refreshStatus() },
            )
            // Once the server forgets the device, refresh and secret both fail, so the device
            // registers again and starts over; registrations becomes 2.
            server.forgetDevice(membership.clientId)
            assertEquals(
                listOf("/auth/refresh", "/auth/token", "/device/register", "/auth/token", "/member/status"),
                server.routesDuring { membership.refreshStatus() },
            )
            assertEquals(2, server.registrations)
            // No response at all is not a 4xx: it is not papered over by the secret.
            server.close()
            // Status 0 means no HTTP response at all, and the call throws instead of trying the
            // recovery path.
            assertEquals(0, assertThrows(MembershipException::class.java) { membership.refreshStatus() }.httpStatus)
        }
    }
}
