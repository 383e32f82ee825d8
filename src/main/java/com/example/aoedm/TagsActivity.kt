/*
 * Loads mhtags under the title 漫画标签 with the base's default layout.
 */
package com.example.aoedm

class TagsActivity : BaseListActivity() {
    override fun page() = "mhtags" to "漫画标签"
}
