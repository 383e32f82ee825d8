/*
 * Shows one of several ranked anime lists. onCreate lays the screen out under a transparent status
 * bar, reads the "ifHot" extra, builds the adapter with an image host taken from preferences, then
 * calls loadData. loadData picks a JSON file name and a title from ifHot and fetches that file
 * with OkHttp off the main thread. Each result goes back to the UI thread through runOnUiThread,
 * which hides the progress bar and then either replaces the list or shows a toast. Pending calls
 * are cancelled in onDestroy.
 */
package com.example.aoedm

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.aoedm.DataClass.AnimeItem
import com.example.aoedm.MyAdapter.AnimeRecyclerAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DmHotActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var listTitle: TextView
    private lateinit var progressBar: ProgressBar  // 进度条引用
    /**
     * Backing list given to the adapter on each successful load; it is cleared and refilled rather
     * than replaced, and only changed inside runOnUiThread blocks.
     */
    private val animeList = mutableListOf<AnimeItem>()
    private lateinit var adapter: AnimeRecyclerAdapter
    private val client = OkHttpClient()

    // URL参数
    private var urlHot: String = "dmhotmonth"
    /**
     * Selects which list loads. onCreate sets it from the intent before loadData reads it. Values
     * 1, 2 and 3 each map to their own file, and any other value falls back to the same file and
     * title as 2.
     */
    private var ifHot: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dmhot)

        // 设置透明状态栏
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
            decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }

        // 强制设置状态栏样式（双重保证）
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )

        // 为状态栏留出工具栏顶部内边距
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        // The toolbar's top padding equals the status bar height, so its contents sit below the
        // bar; the layout flags above let content draw underneath it.
        val statusBarHeight = getStatusBarHeight()
        toolbar.setPadding(
            toolbar.paddingLeft,
            statusBarHeight,
            toolbar.paddingRight,
            toolbar.paddingBottom
        )

        // 初始化控件
        recyclerView = findViewById(R.id.recyclerView)
        listTitle = findViewById(R.id.list_title)
        progressBar = findViewById(R.id.progressBar)  // 获取进度条引用

        // 设置按钮点击事件
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            finish()
        }
        findViewById<ImageButton>(R.id.btnHistory).setOnClickListener {
            startActivity(Intent(this, DmHistoryActivity::class.java))
        }
        findViewById<ImageButton>(R.id.btnSearch).setOnClickListener {
            startActivity(Intent(this, DmKeywordActivity::class.java))
        }

        // 获取传递的参数
        ifHot = intent.getIntExtra("ifHot", 1)  // 默认为1

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter starts empty. getImgUrl reads the JSON array that MainActivity stores under
        // "imgUrl" in "url_prefs", so that key must exist before this screen opens.
        adapter = AnimeRecyclerAdapter(this, emptyList(), getImgUrl())
        recyclerView.adapter = adapter
        // 加载数据
        loadData()
    }

    // 获取状态栏高度
    private fun getStatusBarHeight(): Int {
        // Looks up the platform's own dimension by name; if it is not found the id is 0 and the
        // toolbar gets no extra top padding.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    private fun loadData() {
        progressBar.visibility = View.VISIBLE  // 显示进度条

        // 根据ifHot参数决定加载的URL
        when (ifHot) {
            1 -> {
                urlHot = "dmhotmonth"  // 热门番剧
                listTitle.text = "热门番剧"
            }
            2 -> {
                urlHot = "dmhotall"  // 总排行榜
                listTitle.text = "总排行榜"
            }
            3 -> {
                urlHot = "dmbest"  // 精选动漫
                listTitle.text = "精选动漫"
            }
            else -> {
                urlHot = "dmhotall"  // 默认为总排行榜
                listTitle.text = "总排行榜"
            }
        }

        // urlHot chooses the file; for example, ifHot 3 requests dmbest.json.
        val request = Request.Builder()
            .url("https://mb.media-host.example/$urlHot.json")
            .build()

        // enqueue delivers callbacks on an OkHttp worker thread, so every view change below is
        // posted with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE  // 隐藏进度条
                    Toast.makeText(this@DmHotActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return for an
                // unsuccessful status.
                response.use {
                    if (!response.isSuccessful) {
                        runOnUiThread {
                            progressBar.visibility = View.GONE  // 隐藏进度条
                            Toast.makeText(this@DmHotActivity, "请求失败: ${response.code}", Toast.LENGTH_SHORT).show()
                        }
                        // Because use is inline, this returns from onResponse, so parsing is
                        // skipped.
                        return
                    }

                    // The body is read on the worker thread. A missing body gives null, which
                    // parseAnimeItems turns into an empty list, so the screen shows an empty list
                    // with no toast.
                    val jsonString = response.body?.string()
                    try {
                        val newItems = parseAnimeItems(jsonString)
                        runOnUiThread {
                            progressBar.visibility = View.GONE  // 隐藏进度条
                            // Clearing and refilling keeps the same list instance that is passed
                            // to the adapter.
                            animeList.clear()
                            animeList.addAll(newItems)
                            adapter.updateData(animeList)
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            progressBar.visibility = View.GONE  // 隐藏进度条
                            Toast.makeText(this@DmHotActivity, "解析数据失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    // 解析JSON数据
    private fun parseAnimeItems(json: String?): List<AnimeItem> {
        // A null or empty body yields an empty list without calling Gson.
        if (json.isNullOrEmpty()) return emptyList()

        val gson = Gson()
        // The TypeToken carries the generic element type, so Gson builds AnimeItem objects for
        // each element.
        val type = object : TypeToken<List<AnimeItem>>() {}.type
        // If Gson returns null, for example for a JSON null, the result falls back to an empty
        // list.
        return gson.fromJson<List<AnimeItem>>(json, type) ?: emptyList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every queued and running call made through this activity's client.
        client.dispatcher.cancelAll()
    }

    private fun getImgUrl(): String {
        val sharedPreferences: SharedPreferences = getSharedPreferences("url_prefs", MODE_PRIVATE)
        val json = sharedPreferences.getString("imgUrl", null)

        // Takes the last element of the stored array as the image host.
        return Gson().fromJson(json, Array<String>::class.java).toList().last()
    }

}
