/*
 * Stores the user's login token in private SharedPreferences. A blank token counts as logged out.
 */
package ir.jaltalix.avaje.auth

import android.content.Context

object TokenManager {

    private const val PREFS = "avaje_auth"
    private const val KEY_TOKEN = "token"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun isLoggedIn(context: Context): Boolean = !getToken(context).isNullOrBlank()

    fun saveToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_TOKEN).apply()
    }
}
