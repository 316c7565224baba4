package com.prinorio.baselibrary.ext

import android.content.Context
import android.content.SharedPreferences
import com.prinorio.baselibrary.BaseApplication
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property stored under [name] in the SharedPreferences file [prefName]. Holds String, Boolean
 * or Set<String> values. The file is opened on every read and write, never at construction, so a
 * Preference may be created before the application has a base context. Without [context] the
 * application instance is used.
 */
class Preference<T>(private val name: String, private val default: T, private val prefName: String = "default",
                    private val context: Context? = null) : ReadWriteProperty<Any?, T> {

    private val prefs: SharedPreferences
        get() = (context ?: BaseApplication.instance).getSharedPreferences(prefName, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(prefs) {
        when (default) {
            is String -> getString(name, default)
            is Boolean -> getBoolean(name, default)
            is Set<*> -> getStringSet(name, default as Set<String>)
            else -> throw IllegalArgumentException("Unsupported preference type")
        } as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        when (value) {
            is String -> editor.putString(name, value)
            is Boolean -> editor.putBoolean(name, value)
            is Set<*> -> editor.putStringSet(name, value as Set<String>)
            else -> throw IllegalArgumentException("Unsupported preference type")
        }
        editor.apply()
    }
}
