package com.eldevan.dochi

import android.app.Activity
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does, with Robolectric as the host: `mvn -B -q test -Dtest=Launch`.
 * Not a test: its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).create().start().resume().visible().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)!!
        val offline = activity.findViewById<View>(R.id.offline_view)!!.visibility == View.VISIBLE
        println("started: ${activity.javaClass.name}")
        println("loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("showing: ${if (offline) "offline notice" else "page"}")
    }
}
