/*
 * Shows one website in a full-screen WebView, with a thin load progress bar, a retry screen for
 * failed page loads and an optional update dialog drawn over it. MainActivity keeps Compose state
 * fields that the WebView's callbacks and a background update check write to. GardaDipaScreen
 * reads those fields to decide what to draw above the WebView. At startup a worker thread reads
 * version.json next to the base URL and compares its versionCode with the installed one. When the
 * remote code is higher, it hands dialog state back on the UI thread, and user actions flow back
 * to the activity through callbacks.
 */
package id.web.xzm.gardadipa

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.net.URL
import kotlin.concurrent.thread

/**
 * The trailing slash matters because version.json is resolved against this URL; without it the
 * last path segment would be replaced instead of appended to.
 */
private const val BASE_URL = "https://gardadipa.xzm.web.id/"

class MainActivity : ComponentActivity() {
    /**
     * A JVM system property named gardadipa.baseUrl overrides the default; when it is unset,
     * BASE_URL is used.
     */
    private val baseUrl = System.getProperty("gardadipa.baseUrl", BASE_URL)
    /**
     * These are Compose state, so writes from WebView callbacks or the update thread recompose
     * GardaDipaScreen.
     */
    private var isLoading by mutableStateOf(false)
    private var loadProgress by mutableStateOf(0)
    private var hasError by mutableStateOf(false)
    /**
     * Null means no dialog is shown; dismissing sets it back to null.
     */
    private var updateDialog by mutableStateOf<UpdateDialogState?>(null)
    /**
     * Assigned inside createWebView so the retry callback can reload the same instance.
     */
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Network I/O cannot run on the main thread; the check runs alongside setContent and posts
        // its result via runOnUiThread.
        thread { checkUpdate() }
        setContent {
            // onRetry clears hasError before reloading so the overlay disappears; if the main
            // frame fails again, onReceivedError sets it back.
            GardaDipaScreen(
                isLoading = isLoading,
                loadProgress = loadProgress,
                hasError = hasError,
                updateDialog = updateDialog,
                onDismissUpdate = { updateDialog = null },
                onDownloadUpdate = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) },
                onRetry = { hasError = false; webView?.reload() },
                onCreateWebView = ::createWebView
            )
        }
    }

    /**
     * Used as AndroidView's factory; the clients are wired to the activity's state before loadUrl,
     * so the first load already reports progress and errors.
     */
    private fun createWebView() = WebView(this).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { isLoading = true }

            override fun onPageFinished(view: WebView, url: String?) { isLoading = false }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
                // Only main-frame failures show the error screen, so a failing image or script
                // inside a loaded page is ignored.
                if (request.isForMainFrame) hasError = true
            }
        }
        webChromeClient = object : WebChromeClient() {
            // newProgress runs 0 to 100 and drives the progress bar.
            override fun onProgressChanged(view: WebView, newProgress: Int) { loadProgress = newProgress }
        }
        loadUrl(baseUrl)
        webView = this
    }

    /**
     * runCatching swallows every failure, such as no network, malformed JSON or a missing
     * versionCode, title or message, and in each case no dialog appears.
     */
    private fun checkUpdate() = runCatching {
        val json = JSONObject(URL(URL(baseUrl), "version.json").readText())
        val own = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        if (json.getLong("versionCode") > own) {
            // An absent key gives an empty string, and isNull catches an explicit JSON null, so
            // both cases leave url null.
            val url = json.optString("downloadUrl").takeUnless { it.isEmpty() || json.isNull("downloadUrl") }
            // With a URL the button reads "Unduh" and opens it; without one it reads "Tutup" and
            // only closes the dialog.
            val dialog = UpdateDialogState(json.getString("title"), json.getString("message"), url, if (url != null) "Unduh" else "Tutup")
            // State is written on the UI thread because this lambda runs on the worker thread.
            runOnUiThread { updateDialog = dialog }
        }
    }
}

/**
 * Children of the Box stack in order, so the progress bar, error screen and dialog all draw over
 * the WebView.
 */
@Composable
private fun GardaDipaScreen(
    isLoading: Boolean,
    loadProgress: Int,
    hasError: Boolean,
    updateDialog: UpdateDialogState?,
    onDismissUpdate: () -> Unit,
    onDownloadUpdate: (String) -> Unit,
    onRetry: () -> Unit,
    onCreateWebView: () -> WebView
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0F17))
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // Safe drawing area tetap dijaga agar konten tidak tabrakan dengan status bar.
        AndroidView(
            factory = { onCreateWebView() },
            modifier = Modifier.fillMaxSize()
        )

        // Progress tipis di bagian atas selama halaman dimuat.
        if (isLoading && loadProgress in 1..99) {
            // The bar shows only while loading with progress between 1 and 99; for example, 45
            // becomes 0.45f, while 0 and 100 hide it.
            LinearProgressIndicator(
                progress = { loadProgress / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .align(Alignment.TopCenter),
                color = Color(0xFF14B8A6),
                trackColor = Color(0x33FFFFFF)
            )
        }

        if (hasError) {
            // The opaque background covers the whole WebView, so the broken page stays hidden
            // behind the message.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF0B0F17))
                    .padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "GARDADIPA",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "Tidak dapat terhubung ke server.\nPeriksa koneksi internet Anda lalu coba lagi.",
                    color = Color(0xFFCBD5E1),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(20.dp))
                Button(
                    onClick = onRetry,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = Color(0xFF0F172A)
                    )
                ) {
                    Text(text = "Coba Lagi")
                }
            }
        }

        updateDialog?.let { dialog ->
            AlertDialog(
                onDismissRequest = onDismissUpdate,
                confirmButton = {
                    if (dialog.downloadUrl != null) {
                        // Opening the link does not clear updateDialog, so the dialog stays until
                        // the user dismisses it.
                        Button(
                            onClick = { onDownloadUpdate(dialog.downloadUrl) },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF0F766E)
                            )
                        ) {
                            Text(text = dialog.primaryLabel)
                        }
                    } else {
                        Button(onClick = onDismissUpdate) {
                            Text(text = dialog.primaryLabel)
                        }
                    }
                },
                dismissButton = {
                    if (dialog.downloadUrl != null) {
                        // The "Nanti" button appears only when a download is offered, since
                        // otherwise the primary button already dismisses.
                        TextButton(onClick = onDismissUpdate) {
                            Text(text = "Nanti")
                        }
                    }
                },
                title = {
                    Text(text = dialog.title, fontWeight = FontWeight.Bold)
                },
                text = {
                    Text(text = dialog.message)
                }
            )
        }
    }
}

/**
 * Built once by checkUpdate; primaryLabel is chosen there according to whether downloadUrl is
 * null.
 */
private data class UpdateDialogState(
    val title: String,
    val message: String,
    val downloadUrl: String?,
    val primaryLabel: String
)
