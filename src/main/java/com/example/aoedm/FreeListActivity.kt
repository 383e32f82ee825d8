/*
 * Loads dmfree under the title 免费动漫 with the base's default layout.
 */
package com.example.aoedm

class FreeListActivity : BaseListActivity() {
    override fun page() = "dmfree" to "免费动漫"
}
