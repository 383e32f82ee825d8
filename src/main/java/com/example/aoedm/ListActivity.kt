/*
 * Maps the classId extra to file mhlistN and its title at index classId − 1. A missing extra
 * counts as 1.
 */
package com.example.aoedm

// 漫画分类列表: classId 1 to 5.
class ListActivity : BaseListActivity() {
    override fun page(): Pair<String, String> {
        val classId = intent.getIntExtra("classId", 1)
        return "mhlist$classId" to listOf("小说", "短篇", "同人", "欧美", "画廊")[classId - 1]
    }
}
