// Stand-in for the maker's utility library (com.valdetra.utils): text checks and system properties.
package com.valdetra.utils

object Utils {
    fun isEmptyStr(s: String?): Boolean = s.isNullOrEmpty()

    fun getPropForString(key: String, def: String): String = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java, String::class.java)
            .invoke(null, key, def) as String
    } catch (e: Exception) {
        def
    }

    fun getPropForBoolean(key: String, def: Boolean): Boolean =
        when (getPropForString(key, "").lowercase()) {
            "1", "true", "y", "yes", "on" -> true
            "0", "false", "n", "no", "off" -> false
            else -> def
        }

    fun getPropForInt(key: String, def: Int): Int = getPropForString(key, "").toIntOrNull() ?: def
}
