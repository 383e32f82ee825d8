/*
 * Builds a three-view login form in code. On a tap with both fields non-blank, it writes
 * isLoggedIn and the user name to user_prefs and closes.
 */
package com.example.aoedm

import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * A stand-in for a sign-in service, which this program has none of: the login is only recorded
 * locally, in user_prefs, for MainActivity's member card and MemberActivity.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = EditText(this).apply { hint = "用户名" }
        // The password variation masks the typed characters.
        val password = EditText(this).apply { hint = "密码"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val login = Button(this).apply { text = "登录" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(password)
            addView(login)
        })
        login.setOnClickListener {
            // isBlank also rejects input of only spaces. The password is checked here but is not
            // saved anywhere below.
            if (name.text.isBlank() || password.text.isBlank()) {
                Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // apply updates the in-memory prefs at once and writes to disk in the background, so a
            // screen that reads them after finish sees the new values.
            getSharedPreferences("user_prefs", MODE_PRIVATE).edit()
                .putBoolean("isLoggedIn", true)
                .putString("userName", name.text.toString())
                .apply()
            finish()
        }
    }
}
