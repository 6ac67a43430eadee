/*
 * Robolectric tests drive MainActivity against a local HTTP server that serves version.json from a
 * mutable field, and the server's URL is published as a system property before any activity is
 * built. start builds the activity and finds its WebView by walking the view tree. The semantics
 * helpers locate Compose nodes by exact text so tests can read them or invoke their click actions.
 * dialog polls for a showing dialog and retargets root to its window, so later node lookups search
 * the dialog instead of the activity.
 */
package id.web.xzm.gardadipa

import android.content.Intent
import android.view.*
import android.webkit.*
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.core.view.children
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var version = ""
    /**
     * Port 0 lets the OS choose a free port. The handler reads version on each request, so
     * whatever start assigns before building the activity becomes the response.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/version.json") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write(version.toByteArray()) } }
        start()
    }
    /**
     * Initializers run in declaration order, so server is already listening when its port is read
     * here.
     */
    private val base = "http://127.0.0.1:${server.address.port}/".also { System.setProperty("gardadipa.baseUrl", it) }

    private lateinit var root: View
    private lateinit var web: WebView

    @After fun stop() = server.stop(0)

    private fun start(json: String = "") {
        version = json
        root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        web = find(root, WebView::class.java)!!
    }

    /**
     * Searches depth-first and returns the first match, or null when no view in the tree is an
     * instance of c.
     */
    private fun <T> find(v: View, c: Class<T>): T? =
        if (c.isInstance(v)) c.cast(v) else (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it, c) }

    private fun nodes() = find(root, ViewRootForTest::class.java)!!.semanticsOwner.getAllSemanticsNodes(true)

    /**
     * A node matches if any of its Text entries equals text exactly, and the result is null when
     * none does.
     */
    private fun node(text: String) = nodes().find { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    private fun click(text: String) {
        node(text)!!.config[SemanticsActions.OnClick].action!!()
        idleMainLooper()
    }

    private fun dialog(json: String): Boolean {
        start(json)
        // Polls up to 40 times with 50 ms sleeps, about two seconds, because the version response
        // may arrive off the main thread. The return inside let exits dialog with true.
        repeat(40) { idleMainLooper(); ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { root = it.window!!.decorView; return true }; Thread.sleep(50) }
        return false
    }

    @Test fun startLoadsHome() {
        start()
        assertEquals(base, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    }

    @Test fun progressBarOnlyWhileLoading() {
        start()
        // bar feeds progress p and reports whether any node exposes ProgressBarRangeInfo.
        val bar = { p: Int -> shadowOf(web).webChromeClient.onProgressChanged(web, p); idleMainLooper()
            nodes().any { SemanticsProperties.ProgressBarRangeInfo in it.config } }
        shadowOf(web).webViewClient.onPageStarted(web, base, null)
        assertTrue(bar(40))
        assertFalse(bar(100))
        shadowOf(web).webViewClient.onPageFinished(web, base)
        assertFalse(bar(40))
    }

    @Test fun mainFrameErrorShowsRetry() {
        start()
        for (main in listOf(false, true)) {
            // The proxy answers every method with main, so isForMainFrame yields it, and an error
            // with main false must not show the retry node.
            val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> main }
            shadowOf(web).webViewClient.onReceivedError(web, request as WebResourceRequest, null)
            idleMainLooper()
            assertEquals(main, node("Coba Lagi") != null)
        }
        click("Coba Lagi")
        assertNull(node("Coba Lagi"))
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test fun newerVersionOffersUpdate() {
        // versionCode 1 must produce no dialog within the polling window, while 2 must produce
        // one.
        assertFalse(dialog("""{"versionCode":1,"title":"Sama","message":"m"}"""))
        assertTrue(dialog("""{"versionCode":2,"title":"Baru","message":"m","downloadUrl":"http://x/a.apk"}"""))
        assertNotNull(node("Baru"))
        click("Unduh")
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://x/a.apk", intent.action to intent.dataString)
        click("Nanti")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // With an empty downloadUrl the dialog offers Tutup and no Nanti.
        assertTrue(dialog("""{"versionCode":2,"title":"Baru","message":"m","downloadUrl":""}"""))
        assertNull(node("Nanti"))
        click("Tutup")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
