/*
 * Shows 会员： followed by the userName that LoginActivity saved in user_prefs. When none is saved,
 * the name part is empty.
 */
package com.example.aoedm

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

// 会员: the logged-in member's name, as LoginActivity stored it.
class MemberActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = getSharedPreferences("user_prefs", MODE_PRIVATE).getString("userName", "")
        setContentView(TextView(this).apply { text = "会员：$name" })
    }
}
