/*
 * Tests Authentication.start and checkAndGetAuth. Each test first releases the SDK because
 * HciCloudSys.hciInit returns SYS_ALREADY_INIT while an earlier init is still held.
 */
package com.fenrorex.hcicloud

import android.content.Context
import com.sinovoice.hcicloudsdk.api.HciCloudSys
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AuthenticationTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    // where the stand-in keeps its authorisation, under the authPath that Authentication gives
    private val authFile = File(context.cacheDir, "hcicloud.auth")

    @Before
    fun releaseSdk() {
        HciCloudSys.hciRelease()
    }

    @Test
    fun startAuthorisesWithConfigKeys() {
        Authentication.start(context)
        assertTrue(Authentication.checkAndGetAuth())
        // The file holds the expiry in seconds, so it is scaled to milliseconds before it is
        // compared with the clock.
        assertTrue(authFile.readText().toLong() * 1000 > System.currentTimeMillis())
    }

    @Test
    fun failedAuthCheckReleasesAndIsRetried() {
        // an authorisation that can be neither read nor saved
        authFile.mkdirs()
        Authentication.start(context)
        assertFalse(Authentication.checkAndGetAuth())

        authFile.delete()
        // With the blocking directory gone, a later check is expected to pass without calling
        // start again.
        assertTrue(Authentication.checkAndGetAuth())
    }
}
