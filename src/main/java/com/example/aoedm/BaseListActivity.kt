/*
 * Builds a list screen: a RecyclerView whose adapter prefixes covers with the last entry of the
 * JSON string array stored under imgUrl in url_prefs. When a subclass's page() names a file and a
 * title, it also wires the back, history and search buttons and fetches that file. load() shows
 * the progress bar and requests the file on OkHttp's threads. It parses the body as a JSON array
 * of AnimeItem and passes the list to the caller's show callback on the UI thread. Each failure
 * the callback meets goes through fail(), and onDestroy cancels this screen's calls.
 */
package com.example.aoedm

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.aoedm.DataClass.AnimeItem
import com.example.aoedm.MyAdapter.AnimeRecyclerAdapter
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// The list screens' shared code: DmHotActivity's buttons, list, loading and toasts.
open class BaseListActivity(private val layoutId: Int = R.layout.activity_dmhot) : AppCompatActivity() {

    /**
     * Protected so a subclass such as DmKeywordActivity can put its own filtered results into the
     * list.
     */
    protected lateinit var adapter: AnimeRecyclerAdapter
    private lateinit var progressBar: ProgressBar
    /**
     * Each screen owns its client, so the cancelAll in onDestroy reaches only this screen's
     * requests.
     */
    private val client = OkHttpClient()

    // The list file (without .json) and the title; null where the screen loads on demand.
    open fun page(): Pair<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        progressBar = findViewById(R.id.progressBar)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val imgUrl = getSharedPreferences("url_prefs", MODE_PRIVATE).getString("imgUrl", null)
        // The cover base comes from prefs, not from the list files, and must be a non-empty JSON
        // array of strings.
        adapter = AnimeRecyclerAdapter(this, emptyList(), Gson().fromJson(imgUrl, Array<String>::class.java).last())
        recyclerView.adapter = adapter

        // A null page() ends setup here, so that screen wires its own buttons and calls load
        // itself, as DmKeywordActivity does.
        val (file, title) = page() ?: return
        findViewById<TextView>(R.id.list_title).text = title
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnHistory).setOnClickListener {
            startActivity(Intent(this, DmHistoryActivity::class.java))
        }
        findViewById<View>(R.id.btnSearch).setOnClickListener {
            startActivity(Intent(this, DmKeywordActivity::class.java))
        }
        load(file) { adapter.updateData(it) }
    }

    protected fun load(file: String, show: (List<AnimeItem>) -> Unit) {
        progressBar.visibility = View.VISIBLE
        val request = Request.Builder().url("https://mb.media-host.example/$file.json").build()
        client.newCall(request).enqueue(object : Callback {
            // Network errors and cancelled calls both arrive here.
            override fun onFailure(call: Call, e: IOException) = fail("加载失败: ${e.message}")

            override fun onResponse(call: Call, response: Response) = response.use {
                // A non-2xx answer such as 404 toasts "请求失败: 404" and leaves the list as it was.
                // The return leaves onResponse, because use is inline.
                if (!response.isSuccessful) return fail("请求失败: ${response.code}")
                try {
                    // An empty body or the literal null makes Gson return null, which orEmpty
                    // turns into an empty list. Malformed JSON throws and ends in the catch.
                    val items = Gson().fromJson(response.body?.string().orEmpty(), Array<AnimeItem>::class.java).orEmpty().toList()
                    // Parsing stays on the OkHttp thread; only the view changes run on the main
                    // thread.
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        show(items)
                    }
                } catch (e: Exception) {
                    fail("解析数据失败")
                }
            }
        })
    }

    /**
     * Callable from any thread, since it hops to the UI thread itself.
     */
    private fun fail(message: String) = runOnUiThread {
        progressBar.visibility = View.GONE
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        client.dispatcher.cancelAll()
    }
}
