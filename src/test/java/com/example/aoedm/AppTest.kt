/*
 * Robolectric tests that drive the app from MainActivity through its list, search, history and
 * login screens, with a MockWebServer as the media host. startHost makes a certificate for the
 * host's name, trusts it through the JVM trust store properties and serves HTTPS. Each path is
 * answered from the files map, or with 404 when absent, so each test fills files before a screen
 * loads. OkHttp answers off the main thread, so list checks poll through waitFor. Activities are
 * started either by clicking home cards through open() or directly with an Intent.
 */
package com.example.aoedm

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Duration
import okhttp3.mockwebserver.*
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The app from MainActivity on, with the media host served on 127.0.0.1:443 (see the README).
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Keys are request paths such as /dmlist1.json; values are the bodies served.
     */
    private val files = mutableMapOf<String, String>()
    private val server = MockWebServer()
    /**
     * Two items, so a screen passes only when its rows read exactly these two titles.
     */
    private val items = """[{"title":"海贼王","cover":"a.jpg"},{"title":"火影忍者","cover":"b.jpg"}]"""

    @Before
    fun startHost() {
        // The subject alternative name must match the host in the app's requests, or hostname
        // checking rejects the connection.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("mb.media-host.example").build()
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("host", certificate.certificate) }
        val trustStore = File.createTempFile("host", ".p12")
        trustStore.outputStream().use { keyStore.store(it, "secret".toCharArray()) }
        // The app builds its OkHttpClients with default settings, so they take their trust from
        // these JVM properties.
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        // false means no proxy tunnel is expected.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                files[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        // Port 443, because the app's URL names no port and HTTPS uses that default.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    @After
    fun stopHost() = server.shutdown()

    // Runs the main looper until the condition holds: OkHttp answers on its own threads.
    private fun waitFor(condition: () -> Boolean) {
        // Up to 1000 rounds of 20 ms of looper time plus a 10 ms real sleep, about 10 s of waiting
        // before failing.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * setup runs the create, start and resume steps.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun hot(ifHot: Int): Activity =
        Robolectric.buildActivity(DmHotActivity::class.java, Intent().putExtra("ifHot", ifHot)).setup().get()

    // Clicks the view and sets up the activity that the click starts.
    private fun open(from: Activity, id: Int): Activity {
        from.findViewById<View>(id).performClick()
        // Takes the intent the click recorded. With none, it is null and the !! fails the test.
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Reads the TextView at index 1 of each attached row, which follows the adapter's
     * cover-then-title order. Only rows laid out on screen count.
     */
    private fun titles(screen: Activity) = screen.findViewById<RecyclerView>(R.id.recyclerView).run {
        (0 until childCount).map { ((getChildAt(it) as ViewGroup).getChildAt(1) as TextView).text }
    }

    /**
     * The first child of content is the view given to setContentView, such as LoginActivity's
     * form.
     */
    private fun content(screen: Activity) = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    @Test
    fun homeGridCardsAreSquareThirds() {
        val home = home().get()
        shadowOf(Looper.getMainLooper()).idle()
        // 8 dp rounded to pixels. Each card takes a third of the grid width less two margins; for
        // example, width 1080 at density 3 gives (1080 − 144) / 3 = 312.
        val margin = (8 * home.resources.displayMetrics.density + 0.5f).toInt()
        for (grid in listOf<GridLayout>(home.findViewById(R.id.dmGrid), home.findViewById(R.id.mhGrid))) {
            val side = (grid.width - 6 * margin) / 3
            assertTrue(side > 0)
            for (i in 0 until grid.childCount) grid.getChildAt(i).layoutParams.run { assertEquals(side to side, width to height) }
        }
    }

    @Test
    fun loginTurnsTheMemberCardToTheMemberPageAndRefusesAnEmptyField() {
        val home = home()
        // The empty-password round must toast and keep the form open; the second round logs in.
        for (password in listOf("", "secret")) {
            val login = open(home.get(), R.id.cardMember)
            assertTrue(login is LoginActivity)
            val form = content(login) as ViewGroup
            (form.getChildAt(0) as EditText).setText("小明")
            (form.getChildAt(1) as EditText).setText(password)
            form.getChildAt(2).performClick()
            assertEquals(password.isNotEmpty(), login.isFinishing)
            // Puts the home screen through onResume again before its member card is tapped.
            home.pause().resume()
        }
        assertEquals("请输入用户名和密码", toast())
        assertEquals("会员：小明", (content(open(home.get(), R.id.cardMember)) as TextView).text)
    }

    @Test
    fun cardsOpenTheirListScreensOnceAndEachLoadsItsFileUnderItsTitle() {
        val home = home().get()
        // card() returns a starter that taps the card twice, once here and once inside open, then
        // checks that only one activity started. The pause spaces this tap from the previous
        // round's.
        fun card(id: Int) = {
            Thread.sleep(500)
            home.findViewById<View>(id).performClick()
            val screen = open(home, id)
            assertNull(shadowOf(home).nextStartedActivity)
            screen
        }
        // The hot(n) entries start DmHotActivity directly; hot(9) expects the same file as hot(2).
        for ((start, page) in listOf(
            card(R.id.cardDmAnime) to "dmlist1 动画", card(R.id.cardDm3d) to "dmlist2 3D",
            card(R.id.cardDmPPT) to "dmlist3 PPT", card(R.id.cardDmTag) to "dmtags 动漫标签",
            card(R.id.cardDmMonthly) to "dmhotmonth 热门番剧", { hot(2) } to "dmhotall 总排行榜",
            { hot(3) } to "dmbest 精选动漫", { hot(9) } to "dmhotall 总排行榜",
            card(R.id.cardDmFree) to "dmfree 免费动漫", card(R.id.cardMhNovel) to "mhlist1 小说",
            card(R.id.cardMhShort) to "mhlist2 短篇", card(R.id.cardMhFan) to "mhlist3 同人",
            card(R.id.cardMhWestern) to "mhlist4 欧美", card(R.id.cardMhGallery) to "mhlist5 画廊",
            card(R.id.cardMhTag) to "mhtags 漫画标签", card(R.id.cardMhMonthly) to "mhhotmonth 热门漫画",
            card(R.id.cardMhTop) to "mhhotall 总排行榜", card(R.id.cardMhFree) to "mhfree 免费漫画"
        )) {
            val (file, title) = page.split(" ")
            // Only this screen's file is served, so its items show only if it asked for that one.
            files.clear()
            files["/$file.json"] = items
            // Started only after the map is set, since the screen requests its file during setup.
            val screen = start()
            assertEquals(title, screen.findViewById<TextView>(R.id.list_title).text)
            waitFor { titles(screen) == listOf("海贼王", "火影忍者") }
            // The bar must be hidden once the rows show.
            assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)
        }
    }

    @Test
    fun httpErrorsAndUnreadableBodiesToastAndBackCloses() {
        val home = home().get()
        // A null body leaves the paths unset, so the server answers 404. "not json" is served with
        // status 200 and fails in Gson.
        for ((body, message) in listOf(null to "请求失败: 404", "not json" to "解析数据失败")) {
            body?.let { files["/dmhotmonth.json"] = it; files["/mhtags.json"] = it }
            // Each round covers a hot screen and the tag screen opened from home.
            for (start in listOf({ hot(1) }, { open(home, R.id.cardMhTag) })) {
                val screen = start()
                waitFor { toast() == message }
                assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)
                // Cleared so the next round waits for its own toast.
                ShadowToast.reset()
                screen.findViewById<View>(R.id.btnBack).performClick()
                assertTrue(screen.isFinishing)
                // Spaces the next card tap from the previous one.
                Thread.sleep(500)
            }
        }
    }

    @Test
    fun searchShowsMatchesRefusesAnEmptyKeywordAndKeepsHistoryNewestFirst() {
        files["/dmhotall.json"] = items
        home()
        for ((keyword, shown) in listOf("" to "请输入关键词", "海贼" to "海贼王", "龙珠" to "没有找到相关动漫")) {
            // Each round opens search from a fresh hot screen.
            val search = open(hot(2), R.id.btnSearch)
            search.findViewById<EditText>(R.id.keyword).setText(keyword)
            search.findViewById<View>(R.id.btnGo).performClick()
            // An empty keyword fetches nothing.
            assertEquals(keyword.isEmpty(), search.findViewById<View>(R.id.progressBar).visibility == View.GONE)
            // A match shows as a single row with that title; no match, or an empty keyword, shows
            // as a toast.
            waitFor { toast() == shown || titles(search) == listOf(shown) }
        }
        val history = content(open(hot(1), R.id.btnHistory)) as ListView
        // Only non-empty keywords are stored, newest first, and 龙珠 was searched after 海贼.
        assertEquals(listOf("龙珠", "海贼"), (0 until history.count).map { history.getItemAtPosition(it) })
    }
}
