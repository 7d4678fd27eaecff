package com.eldevan.dochi

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.eldevan.dochi.databinding.ActivityMainBinding
import java.io.File

/**
 * 허브 페이지를 WebView로 보여주는 화면이다.
 *
 * 앱이 하는 일은 다음과 같다.
 *   1. 허브 주소를 띄우고, 바깥 링크·업로드·다운로드를 시스템으로 넘긴다.
 *   2. 로그인 쿠키를 유지한다.
 *   3. 페이지의 카메라 권한 요청을 처리한다.
 *   4. 당겨 새로고침·뒤로 가기·오프라인 안내를 제공한다.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /** 페이지가 요청한 파일 선택(웹 업로드)에 회신해야 하는 콜백. */
    private var pendingFileCallback: ValueCallback<Array<Uri>>? = null

    /** 카메라가 사진을 저장할 위치. 촬영 인텐트를 만들 때 정해 둔다. */
    private var pendingCameraUri: Uri? = null

    /** 카메라 권한을 이미 물어봤는지. 권한 요청은 한 번만 한다. */
    private var askedForCamera = false

    /**
     * 현재 페이지 안쪽 요소가 세로로 스크롤돼 있는지.
     *
     * 페이지에 심은 감시 스크립트가 알려 주며, 페이지가 바뀌면 초기화한다.
     */
    @Volatile
    private var innerScrolled = false

    /** 허브와 비교용 주소는 앱 안에서 열고, 그 밖의 주소는 시스템으로 넘긴다. */
    companion object {
        private const val HUB_URL = "https://family-hub.example/"
        private const val HUB_HOST = "family-hub.example"

        /** 허브와 함께 앱 안에서 여는 주소. */
        private const val COMPARISON_HOST = "203.0.113.10"

        private const val PULL_REFRESH_BRIDGE = "DochiPullRefresh"

        /**
         * 안쪽 요소의 스크롤 상태를 네이티브에 알리는 감시 스크립트.
         *
         * 터치가 시작된 요소부터 조상을 따라 올라가며 스크롤된 요소가 있는지 알리고,
         * 안쪽 요소의 scroll 이벤트도 함께 전한다.
         *
         * IIFE 로 감싸 함수가 전역으로 새지 않게 한다.
         */
        private val INNER_SCROLL_WATCHER = """
            (function () {
              if (window.__dochiInnerScrollWatcher || !window.DochiPullRefresh) return;
              window.__dochiInnerScrollWatcher = true;
              var root = document.scrollingElement || document.documentElement;
              function scrollable(el) {
                var y = getComputedStyle(el).overflowY;
                return (y === 'auto' || y === 'scroll' || y === 'overlay') && el.scrollHeight > el.clientHeight;
              }
              function report(v) { try { DochiPullRefresh.setInnerScrolled(!!v); } catch (e) {} }
              document.addEventListener('touchstart', function (e) {
                for (var el = e.target; el && el.nodeType === 1 && el !== root && el !== document.body; el = el.parentElement) {
                  if (el.scrollTop > 0 && scrollable(el)) { report(true); return; }
                }
                report(false);
              }, { passive: true, capture: true });
              document.addEventListener('scroll', function (e) {
                var el = e.target;
                if (el && el.nodeType === 1 && el !== root && el !== document.body) report(el.scrollTop > 0);
              }, { passive: true, capture: true });
            })();
        """.trimIndent()
    }

    // 파일 선택 창 결과. 사용자가 고른 파일 또는 방금 찍은 사진을 페이지로 돌려준다.
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val callback = pendingFileCallback
        // Both pending fields are cleared before the early return so a later chooser never sees a
        // leftover callback or photo location.
        pendingFileCallback = null
        val capturedPhoto = pendingCameraUri
        pendingCameraUri = null
        if (callback == null) return@registerForActivityResult

        // The checks run in this order because a camera capture returns no data and no clipData,
        // so the reserved photo location is tried only after both picker results are absent.
        // parseResult gives null for a cancelled pick.
        val uris = when {
            // 파일 하나를 골라 돌아온 경우
            result.data?.data != null -> WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            // 여러 파일을 골라 돌아온 경우
            result.data?.clipData != null -> WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            // 카메라로 촬영한 경우에는 결과에 파일이 실리지 않고, 미리 약속해 둔
            // 위치에 사진이 생긴다.
            capturedPhoto != null && hasContent(capturedPhoto) -> arrayOf(capturedPhoto)
            else -> null
        }

        // 결과가 없으면 카메라용으로 잡아 둔 위치를 치운다.
        if (uris == null && capturedPhoto != null) discard(capturedPhoto)

        // The callback is answered exactly once, with null when nothing was chosen, so the page
        // can open the chooser again.
        callback.onReceiveValue(uris)
    }

    // 카메라 권한 요청. 결과는 따로 처리하지 않고, 다음 파일 선택 때 권한을 다시 확인한다.
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setUpWebView()
        setUpPullToRefresh()
        setUpBackButton()

        binding.retryButton.setOnClickListener { loadHub() }

        // On recreation, onRestoreInstanceState brings back the WebView history. Loading the hub
        // here would replace it.
        if (savedInstanceState == null) {
            loadHub()
        }
    }

    private fun setUpWebView() {
        val webView = binding.webView
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = false
            // WebView 기본 줌은 끈다.
            builtInZoomControls = false
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            // 앱에서 온 요청임을 알 수 있도록 사용자 에이전트에 표식을 붙인다.
            userAgentString = "$userAgentString DochiFamilyApp/1.0.2"
        }

        // 로그인 유지를 위해 쿠키를 받아 저장하고, 제3자 쿠키도 허용한다.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // URLs without a host are left to the WebView.
                val host = request.url.host ?: return false
                // 허브 주소는 WebView 안에서 열고, 그 밖의 주소는 시스템에 넘긴다.
                if (isHubHost(host) || host == COMPARISON_HOST) {
                    return false
                }
                // If no app can handle the URL, startActivity throws, and returning false lets the
                // WebView load it itself.
                return runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    true
                }.getOrDefault(false)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // 새 페이지에서는 이전 페이지의 안쪽 스크롤 상태를 버린다.
                innerScrolled = false
            }

            // onPageFinished can fire more than once for a page. The script's window flag stops
            // listeners from being added twice.
            override fun onPageFinished(view: WebView, url: String) {
                binding.swipeRefresh.isRefreshing = false
                // 받은 쿠키를 디스크에 즉시 기록해, 앱이 갑자기 꺼져도 로그인이 풀
                // 리지 않게 한다.
                CookieManager.getInstance().flush()

                // 안쪽 요소의 스크롤 상태를 알려 주는 스크립트를 심는다.
                view.evaluateJavascript(INNER_SCROLL_WATCHER, null)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // 이미지 하나가 실패한 정도로 화면을 통째로 막지는 않는다. 페이지
                // 본문 자체가 실패했을 때만 오프라인 안내로 바꾼다.
                if (request.isForMainFrame) showOffline()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                // 이전 요청이 아직 답을 못 받았다면 취소해야 페이지가 멎지 않는다.
                pendingFileCallback?.onReceiveValue(null)
                pendingFileCallback = filePathCallback
                return launchFileChooser(fileChooserParams)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // 앱 안에서 여는 주소의 페이지가 카메라를 요청하고 앱에 카메라 권한이 있을
                // 때만, 카메라 하나만 허락한다.
                val host = request.origin.host
                if ((isHubHost(host) || host == COMPARISON_HOST) &&
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources &&
                    ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.CAMERA,
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                } else {
                    request.deny()
                }
            }
        }

        webView.setDownloadListener { url, _, _, mimeType, _ ->
            downloadThroughSystem(url, mimeType)
        }

        // The bridge name must match the DochiPullRefresh object that the watcher script checks
        // and calls.
        webView.addJavascriptInterface(PullRefreshBridge(), PULL_REFRESH_BRIDGE)
    }

    /** 페이지가 내부 스크롤 상태를 보고해 오는 창구. 자바스크립트 브리지 스레드에서 불린다. */
    private inner class PullRefreshBridge {
        @JavascriptInterface
        fun setInnerScrolled(scrolled: Boolean) {
            // This runs on the JavaScript bridge thread. The @Volatile field makes the write
            // visible to the refresh check on the main thread.
            innerScrolled = scrolled
        }
    }

    private fun setUpPullToRefresh() {
        binding.swipeRefresh.setOnRefreshListener { binding.webView.reload() }
        // WebView 자체나 페이지 안쪽 요소가 내려가 있으면 당겨 새로고침을 하지 않는다.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            binding.webView.scrollY > 0 || innerScrolled
        }
    }

    private fun setUpBackButton() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when {
                        // 허브 첫 화면에서는 액티비티를 닫지 않고 뒤로 보낸다.
                        isAtHub() -> moveTaskToBack(true)
                        binding.webView.canGoBack() -> binding.webView.goBack()
                        else -> binding.webView.loadUrl(HUB_URL)
                    }
                }
            },
        )
    }

    /** 지금 화면이 허브의 첫 페이지인지 확인한다. */
    private fun isAtHub(): Boolean {
        val uri = binding.webView.url?.let { Uri.parse(it) } ?: return false
        // A null path and "/" both count as the first page. Query strings are not checked, so
        // "/?tab=1" also counts.
        return isHubHost(uri.host) &&
            uri.path.let { it.isNullOrEmpty() || it == "/" }
    }

    /** 허브 도메인 자신이거나 그 하위 도메인인지 확인한다. */
    private fun isHubHost(host: String?): Boolean =
        host != null && (host == HUB_HOST || host.endsWith(".$HUB_HOST"))

    private fun loadHub() {
        // The offline view is hidden before loading, so a retry shows the page area again.
        binding.offlineView.visibility = View.GONE
        binding.swipeRefresh.visibility = View.VISIBLE
        binding.webView.loadUrl(HUB_URL)
    }

    private fun showOffline() {
        binding.swipeRefresh.isRefreshing = false
        binding.swipeRefresh.visibility = View.GONE
        binding.offlineView.visibility = View.VISIBLE
    }

    /**
     * 페이지가 요구한 파일 선택을 처리한다.
     *
     * 일반 파일 선택 창과 카메라 촬영을 함께 보여준다.
     */
    private fun launchFileChooser(params: WebChromeClient.FileChooserParams): Boolean {
        val filePicker = params.createIntent()
        val captureIntent = createCameraIntent()

        // EXTRA_INITIAL_INTENTS adds the camera as an extra entry beside the file pickers.
        val chooser = Intent.createChooser(filePicker, "사진 선택").apply {
            if (captureIntent != null) putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
        }

        return try {
            fileChooserLauncher.launch(chooser)
            true
        } catch (e: ActivityNotFoundException) {
            // The chooser never opened, so the photo location reserved for the camera is removed.
            pendingCameraUri?.let { discard(it) }
            pendingCameraUri = null
            // Returning false tells the WebView the chooser was not shown, so the callback is
            // dropped without being invoked.
            pendingFileCallback = null
            false
        }
    }

    /**
     * 카메라 촬영 인텐트를 만든다.
     *
     * 카메라 권한이 없으면 한 번만 요청하고, 이번 선택에서는 촬영 옵션을 빼고
     * 보여준다.
     */
    private fun createCameraIntent(): Intent? {
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        // The permission result arrives later. This chooser opens without the camera option, and
        // the next one checks the permission again.
        if (!granted) {
            if (!askedForCamera) {
                // The flag lives only in this activity instance and resets when the activity is
                // recreated.
                askedForCamera = true
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            return null
        }

        return try {
            val capturesDir = File(cacheDir, "captures").apply { mkdirs() }
            // A millisecond timestamp keeps each chooser's photo in its own file.
            val photo = File(capturesDir, "capture_${System.currentTimeMillis()}.jpg")
            // The authority must match the FileProvider declared for the app, or this call throws
            // and the camera option is left out.
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                photo,
            )
            // The location is kept only after getUriForFile succeeds. The catch below clears it if
            // anything fails.
            pendingCameraUri = uri
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // The write grant lets the camera app write to this provider URI.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } catch (e: Exception) {
            pendingCameraUri = null
            null
        }
    }

    /** 카메라가 사진을 실제로 저장했는지 확인한다. */
    private fun hasContent(uri: Uri): Boolean = runCatching {
        // Reading one byte tells a real photo apart from a file that exists but is empty, such as
        // one left by a cancelled capture.
        contentResolver.openInputStream(uri)?.use { it.read() != -1 } ?: false
    }.getOrDefault(false)

    private fun discard(uri: Uri) {
        // A failed delete is ignored.
        runCatching { contentResolver.delete(uri, null, null) }
    }

    /**
     * WebView 안에서 열리지 않는 파일을 시스템 다운로드로 넘긴다.
     *
     * 현재 쿠키를 헤더로 함께 넘긴다.
     */
    private fun downloadThroughSystem(url: String, mimeType: String) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, null, mimeType),
                )
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(this, "다운로드를 시작했습니다", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any failure while building or queuing the request ends up here, including a bad URL.
            Toast.makeText(this, "다운로드에 실패했습니다", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPause() {
        super.onPause()
        // Cookies are also written when the app goes to the background, in case the process is
        // killed there.
        CookieManager.getInstance().flush()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This saves the WebView's back/forward history into the activity state.
        binding.webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        binding.webView.restoreState(savedInstanceState)
    }
}
