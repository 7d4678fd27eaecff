/*
 * Inflates the activity_main layout once and keeps its root and four child views, so callers reach
 * each view through a property rather than by looking up its id.
 */
package com.eldevan.dochi.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.eldevan.dochi.R

/** activity_main 레이아웃의 뷰 바인딩. Gradle 이 만들어 주던 것을 손으로 옮겼다. */
class ActivityMainBinding private constructor(
    val root: FrameLayout,
    val webView: WebView,
    val swipeRefresh: SwipeRefreshLayout,
    val offlineView: View,
    val retryButton: Button,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The layout is inflated with no parent and is not attached, so the caller must still
            // pass root to setContentView. The cast throws if the layout's root element is not a
            // FrameLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            return ActivityMainBinding(
                root,
                ViewCompat.requireViewById(root, R.id.web_view),
                ViewCompat.requireViewById(root, R.id.swipe_refresh),
                ViewCompat.requireViewById(root, R.id.offline_view),
                ViewCompat.requireViewById(root, R.id.retry_button),
            )
        }
    }
}
