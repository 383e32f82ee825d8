/*
 * Home screen that routes card taps to list, tag, ranking and free-content screens. onCreate
 * stores the image-host array in preferences once, sets up the transparent status bar, and sizes
 * both grids into square three-column cells after layout. It then wires the member card and both
 * card groups. Both groups share lastClickTime, so a tap on any card within 500 ms of the last
 * accepted tap is ignored. Login state comes from "user_prefs", is read in onCreate and again in
 * onResume, and decides whether the member card opens MemberActivity or LoginActivity.
 */
package com.example.aoedm

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.GridLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.gson.Gson

class MainActivity : AppCompatActivity() {

    /**
     * Cached copy of the stored flag, refreshed on resume so that returning from login changes
     * where the member card leads.
     */
    private var isLoggedIn = false
    private lateinit var cardMember: CardView
    private lateinit var dmGrid: GridLayout // 动漫 GridLayout
    private lateinit var mhGrid: GridLayout // 漫画 GridLayout

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The list screens read the image host from here (a JSON array, the last one used).
        val urlPrefs = getSharedPreferences("url_prefs", MODE_PRIVATE)
        // Seeds the key only when it is absent, so a stored array is never overwritten here. The
        // string-array resource is saved as a Gson JSON array.
        if (!urlPrefs.contains("imgUrl")) {
            urlPrefs.edit().putString("imgUrl", Gson().toJson(resources.getStringArray(R.array.imgUrl))).apply()
        }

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

        // 初始化 GridLayout 引用并设置尺寸
        dmGrid = findViewById(R.id.dmGrid)
        // post defers the work until after layout, when the grid's width is known; before layout
        // the width is still 0.
        dmGrid.post {
            // 8 dp converted to pixels and rounded to the nearest integer.
            val margin = (8 * resources.displayMetrics.density + 0.5f).toInt()
            val parentWidth = dmGrid.width
            // Three columns, each with a margin on both sides, give six margins. For example,
            // density 2.0 gives a 16 px margin, and a 1080 px width gives (1080 - 96) / 3 = 328 px
            // per cell.
            val columnWidth = (parentWidth - (margin * 6)) / 3

            // 设置每个子视图的尺寸
            for (i in 0 until dmGrid.childCount) {
                val childView = dmGrid.getChildAt(i)
                val params = childView.layoutParams
                // Width and height are set equal, so every cell is square.
                params.width = columnWidth
                params.height = columnWidth
                childView.layoutParams = params
            }
        }

        mhGrid = findViewById(R.id.mhGrid)
        // Uses the same sizing as the anime grid, but computed from this grid's own width.
        mhGrid.post {
            val margin = (8 * resources.displayMetrics.density + 0.5f).toInt()
            val parentWidth = mhGrid.width
            val columnWidth = (parentWidth - (margin * 6)) / 3

            // 设置每个子视图的尺寸
            for (i in 0 until mhGrid.childCount) {
                val childView = mhGrid.getChildAt(i)
                val params = childView.layoutParams
                params.width = columnWidth
                params.height = columnWidth
                childView.layoutParams = params
            }
        }

        cardMember = findViewById(R.id.cardMember)
        checkLoginStatus()
        setupClickListener()

        // 设置动漫卡片的点击监听
        dmClickListeners()

        // 设置其它卡片点击监听
        mhClickListeners()
    }

    // 动漫模块点击事件
    private fun dmClickListeners() {
        // Maps each card to a class id. Ids 4, 5 and 8 open dedicated screens, and the remaining
        // ids go to DmListActivity with the id as an extra.
        val cardClasses = mapOf(
            R.id.cardDmAnime to 1,
            R.id.cardDm3d to 2,
            R.id.cardDmPPT to 3,
            R.id.cardDmTag to 4,
            R.id.cardDmMonthly to 5,
            R.id.cardDmFree to 8
        )

        cardClasses.forEach { (cardId, classId) ->
            findViewById<CardView>(cardId).setOnClickListener {
                // Debounce: the timestamp is updated only when a tap is accepted, so taps arriving
                // less than 500 ms after the last accepted one do nothing.
                if (System.currentTimeMillis() - lastClickTime >= 500) {
                    lastClickTime = System.currentTimeMillis()

                    when (classId) {
                        4 -> {
                            startActivity(Intent(this, DmTagsActivity::class.java))
                        }

                        5 -> {
                            val intent = Intent(this, DmHotActivity::class.java).apply {
                                putExtra("ifHot", 1) // 添加参数
                            }
                            startActivity(intent)
                        }

                        8 -> {
                            val intent = Intent(this, FreeListActivity::class.java)
                            startActivity(intent)
                        }

                        else -> {
                            val intent = Intent(this, DmListActivity::class.java).apply {
                                putExtra("classId", classId)
                            }
                            startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    //漫画模块点击事件
    private var lastClickTime = 0L // 点击时间记录，用于防止重复点击
    private fun mhClickListeners() {
        // Ids 6, 7, 8 and 10 open dedicated screens, with 7, 8 and 10 all going to HotActivity
        // with ifHot 1, 2 and 4. The remaining ids go to ListActivity with the id as an extra.
        val cardClasses = mapOf(
            R.id.cardMhNovel to 1,
            R.id.cardMhShort to 2,
            R.id.cardMhFan to 3,
            R.id.cardMhWestern to 4,
            R.id.cardMhGallery to 5,
            R.id.cardMhTag to 6,
            R.id.cardMhMonthly to 7,
            R.id.cardMhTop to 8,
            R.id.cardMhFree to 10
        )

        cardClasses.forEach { (cardId, classId) ->
            findViewById<CardView>(cardId).setOnClickListener {
                if (System.currentTimeMillis() - lastClickTime >= 500) {
                    // 更新点击时间
                    lastClickTime = System.currentTimeMillis()

                    when (classId) {
                        6 -> {
                            startActivity(Intent(this, TagsActivity::class.java))
                        }

                        7 -> {
                            val intent = Intent(this, HotActivity::class.java).apply {
                                putExtra("ifHot", 1) // 添加参数
                            }
                            startActivity(intent)
                        }

                        8 -> {
                            val intent = Intent(this, HotActivity::class.java).apply {
                                putExtra("ifHot", 2) // 添加参数
                            }
                            startActivity(intent)
                        }

                        10 -> {
                            val intent = Intent(this, HotActivity::class.java).apply {
                                putExtra("ifHot", 4) // 添加参数
                            }
                            startActivity(intent)
                        }

                        else -> {
                            val intent = Intent(this, ListActivity::class.java).apply {
                                putExtra("classId", classId)
                            }
                            startActivity(intent)

                        }
                    }
                }
            }
        }
    }

    private fun checkLoginStatus() {
        val sharedPreferences = getSharedPreferences("user_prefs", MODE_PRIVATE)
        isLoggedIn = sharedPreferences.getBoolean("isLoggedIn", false)
    }

    private fun setupClickListener() {
        cardMember.setOnClickListener {
            // The target is chosen at tap time from the cached login flag.
            val targetActivity = if (isLoggedIn) {
                MemberActivity::class.java
            } else {
                LoginActivity::class.java
            }
            startActivity(Intent(this, targetActivity))
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the flag so that a login or logout done on another screen takes effect when
        // this one returns.
        checkLoginStatus()
    }
}
