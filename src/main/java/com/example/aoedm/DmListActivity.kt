/*
 * Maps the classId extra to file dmlistN and its title at index classId − 1. A missing extra
 * counts as 1.
 */
package com.example.aoedm

// 动漫分类列表: classId 1 to 3.
class DmListActivity : BaseListActivity() {
    override fun page(): Pair<String, String> {
        val classId = intent.getIntExtra("classId", 1)
        return "dmlist$classId" to listOf("动画", "3D", "PPT")[classId - 1]
    }
}
