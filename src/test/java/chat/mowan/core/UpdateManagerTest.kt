/*
 * Tests UpdateManager against the test server. check reads latest.json and returns UpdateInfo for
 * version 13 but null for version 12 or when no file is served. download reports progress ending
 * at 100 and saves the APK to a fixed path. It returns null and leaves no file when the archive's
 * signer or package name differs from the installed app. install starts a VIEW intent with a
 * FileProvider content URI and a read grant.
 */
package chat.mowan.core

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import chat.mowan.TestSupport
import chat.mowan.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {

    private val app = TestSupport.app()
    private val updates = UpdateManager(app)
    /**
     * The fixed download path; the tests check it exists only after an accepted download.
     */
    private val target = File(app.getExternalFilesDir(null), "update/mowan-update.apk")

    /** Robolectric cannot read APK signatures: the host's state is set here. */
    private fun signers(installed: String, archive: String, archivePackage: String = app.packageName) {
        // Builds SigningInfo through the Robolectric shadow, since real APK signatures cannot be
        // read here.
        fun signedBy(hex: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(hex))) }
        val pm = shadowOf(app.packageManager)
        // Sets the signer of the installed app that the downloaded archive is compared against.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(installed)
        // Archive info is registered under the target path, so the check after download finds it
        // for the file it just wrote.
        pm.setPackageArchiveInfo(target.path, PackageInfo().apply {
            packageName = archivePackage
            signingInfo = signedBy(archive)
        })
    }

    private fun serve(server: StubServer, versionCode: Int) {
        server.files["/latest.json"] =
            """{"versionCode":$versionCode,"versionName":"1.$versionCode","apkUrl":"${server.root}/mowan.apk","force":true,"notes":"修复"}""".toByteArray()
        // 20,000 bytes of payload, which lets the test compare the saved file's length exactly.
        server.files["/mowan.apk"] = ByteArray(20_000) { it.toByte() }
    }

    @Test
    fun checksDownloadsAndInstallsASignedUpdate() {
        TestSupport.server().use { server ->
            serve(server, 13)
            val info = updates.check()!!
            assertEquals(UpdateInfo(13, "1.13", "${server.root}/mowan.apk", true, "修复"), info)

            signers(installed = "0a0b", archive = "0a0b")
            val progress = mutableListOf<Int>()
            val apk = updates.download(info.apkUrl) { progress += it }!!
            // Only the last progress value is checked; it must reach 100.
            assertEquals(100, progress.last())
            assertEquals(20_000L, apk.length())

            assertTrue(updates.install(apk))
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The APK is handed over as a content URI under the app's fileprovider authority, with
            // the "update" path segment.
            assertEquals("content://chat.mowan.fileprovider/update/mowan-update.apk", intent.data.toString())
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test
    fun refusesTheInstalledVersionAndForeignApks() {
        TestSupport.server().use { server ->
            assertNull(updates.check())
            serve(server, 12)
            // A served versionCode of 12 is not offered as an update.
            assertNull(updates.check())

            // The archive signer differs from the installed one, so the download is refused and
            // the file removed.
            signers(installed = "0a0b", archive = "0c0d")
            assertNull(updates.download("${server.root}/mowan.apk"))
            assertFalse(target.exists())
            // Same signer but a different package name is refused as well.
            signers(installed = "0a0b", archive = "0a0b", archivePackage = "other.app")
            assertNull(updates.download("${server.root}/mowan.apk"))
            assertFalse(target.exists())
        }
    }
}
