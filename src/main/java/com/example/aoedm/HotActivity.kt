package com.example.aoedm

// 漫画榜单: ifHot 1 monthly, 2 overall, 4 free; any other value falls back to the overall ranking.
class HotActivity : BaseListActivity() {
    override fun page() = when (intent.getIntExtra("ifHot", 1)) {
        1 -> "mhhotmonth" to "热门漫画"
        4 -> "mhfree" to "免费漫画"
        else -> "mhhotall" to "总排行榜"
    }
}
