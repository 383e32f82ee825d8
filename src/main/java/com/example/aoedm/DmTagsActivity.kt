package com.example.aoedm

// Each tag is an item: its name as title, and its cover.
class DmTagsActivity : BaseListActivity() {
    override fun page() = "dmtags" to "动漫标签"
}
