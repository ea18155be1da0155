package com.sollelor.juniorcollege.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.util.clearFileProviderRoots
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() hosts its content in a bare ComponentActivity, which the compose test
 * library's own manifest would declare; no manifests are merged in this build, so the activity is
 * registered with Robolectric's package manager first. Chain it outside the compose rule. It also
 * forgets the FileProvider roots an earlier test cached, so each test's files can be shared.
 */
class RegisterComponentActivity : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        clearFileProviderRoots()
    }
}
