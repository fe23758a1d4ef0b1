/*
 * Static helpers that write, read and remove string and integer values in one private preferences
 * file, reopened from the given context on each call. Writes use apply(), which updates the
 * in-memory values at once and saves to disk in the background.
 */
package fr.aldalio.app.helper

import android.content.Context
import android.content.SharedPreferences

class AKSharedPreferences {

    companion object {
        private fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE)
        }

        private fun getSharedPreferencesEditor(context: Context): SharedPreferences.Editor {
            return getSharedPreferences(context).edit()
        }

        fun setStringValue(context: Context, key: String, value: String) {
            val editor = getSharedPreferencesEditor(context)
            editor.putString(key, value)
            editor.apply()
        }

        fun setIntegerValue(context: Context, key: String, value: Int) {
            val editor = getSharedPreferencesEditor(context)
            editor.putInt(key, value)
            editor.apply()
        }

        /**
         * An absent key returns defaultValue, empty by default; a key stored with another type
         * makes getString throw ClassCastException.
         */
        fun getStringValue(context: Context, key: String, defaultValue: String = ""): String? {
            return getSharedPreferences(context).getString(key, defaultValue)
        }

        fun getIntegerValue(context: Context, key: String, defaultValue: Int = -1): Int? {
            // With the default of -1, a missing key cannot be told apart from a stored -1.
            return getSharedPreferences(context).getInt(key, defaultValue)
        }

        fun removeKey(context: Context, key: String) {
            val editor = getSharedPreferencesEditor(context)
            editor.remove(key)
            editor.apply()
        }
    }
}
