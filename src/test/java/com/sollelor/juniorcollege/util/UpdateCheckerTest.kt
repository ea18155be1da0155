/*
 * Checks UpdateChecker.check() against the update manifest served by the local cloud stand-in.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.stubs.CloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val cloud = CloudStandIn().start().pointAppHere()

    @After
    fun tearDown() {
        cloud.unpointApp()
        cloud.stop()
    }

    private fun manifest(json: String) = cloud.putFile(CloudStandIn.MANIFEST_PATH, json.toByteArray())

    @Test
    fun offersANewerBuildAndIgnoresAnOlderOne() = runBlocking {
        val apk = "${cloud.baseUrl}/storage/v1/object/public/student-photos/apk/app-400.apk"
        manifest("""{"code":400,"name":"4.0","url":"$apk","notes":"Exam fixes"}""")
        assertEquals(AppUpdate(400, "4.0", apk, "Exam fixes"), UpdateChecker.check())

        // A manifest with the lower code 398 yields null instead of an update.
        manifest("""{"code":398,"name":"3.98","url":"$apk","notes":""}""")
        assertNull(UpdateChecker.check())
    }
}
