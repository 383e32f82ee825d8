/*
 * Shows the saved search keywords in a ListView built in code. keywords() reads them from
 * search_prefs, and DmKeywordActivity also uses it to merge in each new keyword.
 */
package com.example.aoedm

import android.content.Context
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson

// 搜索历史: the searched keywords, newest first.
class DmHistoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, keywords(context))
        })
    }

    companion object {
        // As DmKeywordActivity keeps them: a JSON array.
        fun keywords(context: Context): List<String> {
            // With nothing stored yet, the "[]" default gives an empty list.
            val json = context.getSharedPreferences("search_prefs", Context.MODE_PRIVATE).getString("keywords", "[]")
            return Gson().fromJson(json, Array<String>::class.java).toList()
        }
    }
}
