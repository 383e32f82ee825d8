/*
 * Search screen on the shared list base. page() stays null, so the base only builds the empty
 * list. Each tap of btnGo records the trimmed keyword in search_prefs, then fetches the full file
 * and filters it on the device.
 */
package com.example.aoedm

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.google.gson.Gson

// 搜索: shows the items of dmhotall.json, the fullest list, whose title holds the keyword.
class DmKeywordActivity : BaseListActivity(R.layout.activity_keyword) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val keywordInput = findViewById<EditText>(R.id.keyword)
        findViewById<Button>(R.id.btnGo).setOnClickListener {
            val keyword = keywordInput.text.toString().trim()
            if (keyword.isEmpty()) {
                Toast.makeText(this, "请输入关键词", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Kept newest first, once each.
            val keywords = listOf(keyword) + (DmHistoryActivity.keywords(this) - keyword)
            // Saved before the fetch, so the keyword stays in history even if the load fails.
            getSharedPreferences("search_prefs", MODE_PRIVATE).edit()
                .putString("keywords", Gson().toJson(keywords)).apply()
            load("dmhotall") { items ->
                val found = items.filter { it.title.contains(keyword) }
                // The list is still replaced, so an empty result clears the previous rows.
                if (found.isEmpty()) Toast.makeText(this, "没有找到相关动漫", Toast.LENGTH_SHORT).show()
                adapter.updateData(found)
            }
        }
    }
}
