/*
 * Drives MainActivity under Robolectric and checks its WebView behaviour: start settings, which
 * links stay in the app, file upload with optional camera capture, downloads, cookies, page camera
 * requests, pull to refresh, back handling, the offline notice and recreation. Each test starts a
 * fresh activity with launch() or build(). It then reaches the WebView's clients, listeners and
 * JavaScript bridge through shadows and calls their callbacks directly, as the WebView would.
 * Helpers such as open() and answer() pair a started chooser intent with the page's callback, so a
 * result can be fed back and the URIs the page receives checked.
 */
package com.eldevan.dochi

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RoboCookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val hub = "https://family-hub.example/"
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the activity that the launcher intent names, as Android does. */
    private fun launch(): ActivityController<MainActivity> = build().setup()

    /**
     * Returns a controller that has not been created yet, so a test can choose the lifecycle steps
     * itself, as the recreation test does with create(saved). launch() runs setup() instead.
     */
    private fun build(): ActivityController<MainActivity> {
        // FileProvider keeps its roots in a static cache, but each test has a cache dir of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Fails early if the manifest's launcher entry names another activity, because every test
        // assumes MainActivity is what Android starts.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent)
    }

    private val Activity.webView get() = findViewById<WebView>(R.id.web_view)!!
    private fun Activity.visible(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * Only the URL and the main-frame flag vary, so a test can tell a page load apart from a
     * sub-resource load such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // ---- Start

    @Test
    fun startShowsTheHubWithItsSettings() {
        val webView = launch().get().webView
        assertEquals(hub, shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            // MIXED_CONTENT_NEVER_ALLOW keeps an https page from loading http sub-resources.
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
            assertFalse(builtInZoomControls)
            assertFalse(displayZoomControls)
            // Only the suffix is checked, because the app's token is appended to the WebView's
            // default agent string.
            assertTrue(userAgentString.endsWith(" DochiFamilyApp/1.0.2"))
        }
    }

    // ---- Links

    private fun opensInApp(activity: Activity, url: String) =
        !shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request(url))

    @Test
    fun hubLinksStayAndOtherLinksGoToTheSystem() {
        val activity = launch().get()
        // shouldOverrideUrlLoading returns false when the WebView keeps the load itself, and
        // opensInApp reports that case as true.
        assertTrue(opensInApp(activity, hub + "photos"))
        assertFalse(opensInApp(activity, "https://example.org/a"))
        // The outside link goes to the system as an ACTION_VIEW intent, and nextStartedActivity
        // takes that intent off the shadow's queue.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://example.org/a", sent.dataString)
    }

    @Test
    fun linkRules() {
        val activity = launch().get()
        // Subdomains of the hub host, the raw address over http and about:blank stay in the app. A
        // host that merely ends with the hub's name as text, such as notfamily-hub.example, does
        // not stay.
        assertTrue(opensInApp(activity, "https://photos.family-hub.example/x"))
        assertTrue(opensInApp(activity, "http://203.0.113.10/x"))
        assertTrue(opensInApp(activity, "about:blank"))
        assertFalse(opensInApp(activity, "https://notfamily-hub.example/"))
        // No app takes the link: the WebView loads it itself.
        shadowOf(app).checkActivities(true)
        assertTrue(opensInApp(activity, "https://example.org/a"))
    }

    // ---- Upload

    private class Answer : ValueCallback<Array<Uri>> {
        /**
         * Counts calls so a test can check that the page's callback runs exactly once. value keeps
         * the last array passed in, including null.
         */
        var calls = 0
        var value: Array<Uri>? = null
        override fun onReceiveValue(v: Array<Uri>?) { calls++; value = v }
    }

    /**
     * Plays the part of a page's file input: it asks for several images with capture off, and
     * createIntent supplies the picker intent.
     */
    private val pageParams = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /**
     * Returns the result of onShowFileChooser: true when the activity took the request and started
     * a chooser, false when it could not.
     */
    private fun Activity.choose(answer: Answer = Answer()) =
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, answer, pageParams)

    /** Opens the page's chooser; returns the chooser that was started and the page's callback. */
    private fun Activity.open(): Pair<Intent, Answer> {
        val answer = Answer()
        assertTrue(choose(answer))
        // Takes the most recent startActivityForResult intent from the shadow, so open() fails if
        // no chooser was started.
        return shadowOf(this).nextStartedActivityForResult.intent to answer
    }

    /** Answers [chooser] and returns what the page got, checking that it was answered once. */
    private fun Activity.answer(chooser: Pair<Intent, Answer>, code: Int, data: Intent? = null): Array<Uri>? {
        // Delivers the result to the activity as the answer to the request made with that intent.
        shadowOf(this).receiveResult(chooser.first, code, data)
        assertEquals(1, chooser.second.calls)
        return chooser.second.value
    }

    /**
     * The untyped getParcelable extra calls are deprecated on newer API levels but still return
     * the stored value.
     */
    @Suppress("DEPRECATION")
    private fun Pair<Intent, Answer>.photo(): Uri {
        // The camera intent must be the only initial intent of the chooser, otherwise single()
        // fails. Its EXTRA_OUTPUT is the content URI the camera app would write to.
        val capture = first.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        return capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!
    }

    @Test
    fun aPickedFileGoesBackToThePage() {
        val activity = launch().get()
        val chooser = activity.open()
        assertEquals(Intent.ACTION_CHOOSER, chooser.first.action)
        assertEquals("사진 선택", chooser.first.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val picked = Uri.parse("content://media/1")
        assertArrayEquals(arrayOf(picked), activity.answer(chooser, Activity.RESULT_OK, Intent().setData(picked)))
    }

    @Test
    fun uploadAnswers() {
        val activity = launch().get()
        val (a, b) = Uri.parse("content://media/1") to Uri.parse("content://media/2")
        // Several picks arrive as clip data with no data URI, so each clip item becomes one array
        // entry, in order: a, then b.
        val several = Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } }
        assertArrayEquals(arrayOf(a, b), activity.answer(activity.open(), Activity.RESULT_OK, several))
        // A cancel gives the page null, yet the callback still runs once, which answer() checks.
        assertNull(activity.answer(activity.open(), Activity.RESULT_CANCELED))

        // Once CAMERA is granted, the chooser gains a capture intent whose output is a file under
        // the cache's captures directory, served through the app's FileProvider.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val taken = activity.open()
        val photo = taken.photo()
        assertTrue(photo.toString().startsWith("content://com.eldevan.dochi.fileprovider/captures/"))
        // Writing one byte stands for the camera saving a photo. A non-empty file together with
        // RESULT_OK and no data intent comes back as the photo URI.
        app.contentResolver.openOutputStream(photo)!!.use { it.write(1) }
        assertArrayEquals(arrayOf(photo), activity.answer(taken, Activity.RESULT_OK))

        val empty = activity.open()
        val file = File(app.cacheDir, "captures/" + empty.photo().lastPathSegment)
        // An empty capture file counts as no photo: the page receives null and the file is
        // deleted.
        file.writeBytes(ByteArray(0))
        assertNull(activity.answer(empty, Activity.RESULT_OK))
        assertFalse(file.exists())
    }

    @Test
    fun withoutCameraPermissionItIsAskedOnceAndTheChooserHasNoCamera() {
        val activity = launch().get()
        // Without CAMERA the chooser carries no initial intents, and the permission is requested.
        assertFalse(activity.open().first.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        activity.open()
        // The same request object proves the second open() did not ask again.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun aChooserThatCannotOpenLeavesNothingPending() {
        val activity = launch().get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Makes starting the chooser fail because no activity resolves it. choose then returns
        // false and leaves no capture file behind.
        shadowOf(app).checkActivities(true)
        val first = Answer()
        assertFalse(activity.choose(first))
        assertTrue(File(app.cacheDir, "captures").list()!!.isEmpty())
        shadowOf(app).checkActivities(false)
        assertTrue(activity.choose())
        // The failed request's callback is never called, not even after a later choose succeeds.
        assertEquals(0, first.calls)
    }

    // ---- Downloads

    private fun download(activity: Activity, url: String) =
        shadowOf(activity.webView).downloadListener.onDownloadStart(url, "ua", "", "application/pdf", 10)

    @Test
    fun aDownloadGoesToTheSystemWithCookies() {
        val activity = launch().get()
        val url = hub + "files/report.pdf"
        // The cookie stored for this URL is expected to be copied onto the DownloadManager request
        // as a Cookie header.
        CookieManager.getInstance().setCookie(url, "sid=42")
        download(activity, url)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "sid=42" })
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        // The file name is the URL's last path segment, and the file goes into the public
        // Downloads directory.
        assertTrue(request.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/report.pdf"))
        assertEquals("다운로드를 시작했습니다", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDownloadThatCannotBeBuiltSaysSo() {
        // DownloadManager requests accept only http and https, so an ftp URL fails while the
        // request is built, and the failure appears as a toast rather than a crash.
        download(launch().get(), "ftp://family-hub.example/report.pdf")
        assertEquals("다운로드에 실패했습니다", ShadowToast.getTextOfLatestToast())
    }

    // ---- Login cookies

    private class Cookies : RoboCookieManager() {
        /**
         * Records the third-party flag and counts flushes instead of acting on either.
         */
        var thirdParty = false
        var flushes = 0
        override fun setAcceptThirdPartyCookies(webview: WebView, accept: Boolean) { thirdParty = accept }
        override fun flush() { flushes++ }
    }

    @Test
    fun cookiesAreAcceptedAndFlushed() {
        val cookies = Cookies()
        // Replaces the shadow's static manager by reflection, so CookieManager.getInstance()
        // returns this recorder while the activity starts.
        ShadowCookieManager::class.java.getDeclaredField("cookieManager").apply { isAccessible = true }.set(null, cookies)
        val controller = launch()
        assertTrue(cookies.acceptCookie())
        assertTrue(cookies.thirdParty)
        val webView = controller.get().webView
        // A flush is expected after each finished page and again on pause, giving the counts 1 and
        // then 2.
        shadowOf(webView).webViewClient.onPageFinished(webView, hub)
        assertEquals(1, cookies.flushes)
        controller.pause()
        assertEquals(2, cookies.flushes)
    }

    // ---- Page camera

    private class PageAsks(val from: String = "https://family-hub.example/", vararg val wants: String = arrayOf(RESOURCE_VIDEO_CAPTURE)) : PermissionRequest() {
        /**
         * Records grant or deny as text, so a grant shows exactly which resources were passed.
         */
        var answer: String? = null
        override fun getOrigin() = Uri.parse(from)
        override fun getResources() = arrayOf(*wants)
        override fun grant(resources: Array<String>) { answer = "grant " + resources.joinToString() }
        override fun deny() { answer = "deny" }
    }

    @Test
    fun thePageGetsTheCameraOnlyWhenTheAppHasIt() {
        val chrome = shadowOf(launch().get().webView).webChromeClient
        val denied = PageAsks().also { chrome.onPermissionRequest(it) }
        assertEquals("deny", denied.answer)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val both = PageAsks(hub, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // When both video and audio are asked for, only video capture is granted.
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, both.also { chrome.onPermissionRequest(it) }.answer)
        // An origin outside the hub is denied even though the app holds CAMERA.
        assertEquals("deny", PageAsks("https://ads.example/").also { chrome.onPermissionRequest(it) }.answer)
    }

    // ---- Pull to refresh

    @Test
    fun pullingReloadsUnlessThePageIsScrolled() {
        val activity = launch().get()
        val webView = activity.webView
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!
        // mListener is private, so the refresh listener is read by reflection to fire a pull
        // without touch events.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // isRefreshing is set first so the test can see onPageFinished clear the spinner.
        swipe.isRefreshing = true
        listener.onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        val client = shadowOf(webView).webViewClient
        client.onPageFinished(webView, hub)
        assertFalse(swipe.isRefreshing)
        // After a page finishes, script is evaluated that reports inner scrolling back through the
        // DochiPullRefresh bridge.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("DochiPullRefresh.setInnerScrolled"))

        // A pull is blocked when the WebView itself is scrolled, even by 5 pixels, or when the
        // bridge reports an inner element is scrolled. Starting a new page clears the bridge flag.
        assertFalse(swipe.canChildScrollUp())
        webView.scrollY = 5
        assertTrue(swipe.canChildScrollUp())
        webView.scrollY = 0
        val bridge = shadowOf(webView).getJavascriptInterface("DochiPullRefresh")
        // The bridge method is called by reflection, the way page script would call it.
        bridge.javaClass.getMethod("setInnerScrolled", Boolean::class.java)
            .apply { isAccessible = true }.invoke(bridge, true)
        assertTrue(swipe.canChildScrollUp())
        client.onPageStarted(webView, hub + "next", null)
        assertFalse(swipe.canChildScrollUp())
    }

    // ---- Back

    @Test
    fun backLeavesTheHubGoesBackOrLoadsTheHub() {
        val activity = launch().get()
        val webView = activity.webView
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history, back moves the task to the background instead of finishing it.
        assertTrue(shadowOf(activity).isTaskMovedToBack)

        shadowOf(webView).pushEntryToHistory(hub + "a")
        shadowOf(webView).pushEntryToHistory(hub + "b")
        webView.loadUrl(hub + "b")
        activity.onBackPressedDispatcher.onBackPressed()
        // With history present and the page inside the hub, back goes back one step.
        assertEquals(1, shadowOf(webView).goBackInvocations)

        webView.loadUrl(hub + "c")
        activity.onBackPressedDispatcher.onBackPressed()
        // Here back is expected to load the hub address again rather than step back.
        assertEquals(hub, shadowOf(webView).lastLoadedUrl)
    }

    // ---- Offline notice

    @Test
    fun aFailedPageShowsTheOfflineNoticeAndRetryLoadsTheHub() {
        val activity = launch().get()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed sub-resource such as an image leaves the page showing. Only a main-frame error
        // swaps in the offline notice.
        client.onReceivedError(webView, request(hub + "logo.png", mainFrame = false), error)
        assertFalse(activity.visible(R.id.offline_view))

        client.onReceivedError(webView, request(hub), error)
        assertTrue(activity.visible(R.id.offline_view))
        assertFalse(activity.visible(R.id.swipe_refresh))

        // about:blank is loaded first, so the final check shows that retry loads the hub itself
        // rather than repeating the last URL.
        webView.loadUrl("about:blank")
        activity.findViewById<View>(R.id.retry_button)!!.performClick()
        assertFalse(activity.visible(R.id.offline_view))
        assertTrue(activity.visible(R.id.swipe_refresh))
        assertEquals(hub, shadowOf(webView).lastLoadedUrl)
    }

    // ---- Recreation

    @Test
    fun recreationRestoresTheHistoryWithoutLoadingTheHub() {
        val saved = Bundle()
        // History is pushed, then state is saved after pause, which is the order Android uses
        // before recreating an activity.
        launch().apply { shadowOf(get().webView).pushEntryToHistory(hub + "album") }.pause().saveInstanceState(saved)
        val again = build().create(saved)
        // Created with saved state, the activity loads nothing, so lastLoadedUrl stays null and
        // the URL comes from the restored history.
        assertNull(shadowOf(again.get().webView).lastLoadedUrl)
        again.start().restoreInstanceState(saved).resume()
        assertEquals(hub + "album", again.get().webView.url)
    }
}
