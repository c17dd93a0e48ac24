/*
 * Stores launcher preferences in the private "car_launcher" SharedPreferences file. It holds three
 * boolean switches that default to false, plus lists of packages or components kept as JSON arrays
 * of objects. Every accessor goes through the lazily opened mSp, so the first call of any method
 * blocks its thread until the file is open. Each getter reads back what the matching setter wrote,
 * drops objects missing a field, and returns an empty list when the key is absent.
 */
package com.valdetra.launcher

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Settings(val context: Context) {
    /**
     * Each key names an entry in the "car_launcher" file. KEY_COMMON_APPS_NAME holds the same JSON
     * format that getComponentNames and setComponentNames use, so those methods can read and write
     * it too.
     */
    companion object {
        // 内嵌应用开关
        val KEY_EMBEDDED_NAME: String = "embedded_enable"
        // 内嵌应用
        val KEY_EMBEDDED_APPS_NAME: String = "embedded_apps"
        // 常用应用开关
        val KEY_COMMON_ENABLE_NAME: String = "common_app_enable"
        // 常用应用
        val KEY_COMMON_APPS_NAME: String = "common_apps"
        // 媒体展开
        val KEY_MEDIA_EXPAND: String = "media_expand"
    }

    /**
     * The file is opened once, on first access. runBlocking makes the caller's thread wait while
     * the file is opened on the IO dispatcher, so a first use from the main thread still stalls it
     * until the load finishes.
     */
    val mSp: SharedPreferences by lazy {
        runBlocking {
            withContext(Dispatchers.IO) {
                context.getSharedPreferences("car_launcher", Context.MODE_PRIVATE)
            }
        }
    }

    fun isEmbeddedEnable(): Boolean {
        return mSp.getBoolean(KEY_EMBEDDED_NAME, false)
    }

    fun setEmbeddedEnable(enable: Boolean) {
        val edit = mSp.edit()
        edit.putBoolean(KEY_EMBEDDED_NAME, enable)
        // commit() blocks until the write finishes and returns whether it succeeded; that result
        // is ignored here.
        edit.commit()
    }

    fun isCommonAppEnable(): Boolean {
        return mSp.getBoolean(KEY_COMMON_ENABLE_NAME, false)
    }

    fun setCommonAppEnable(enable: Boolean) {
        mSp.edit().putBoolean(KEY_COMMON_ENABLE_NAME, enable).commit()
    }

    fun isMediaExpand(): Boolean {
        return mSp.getBoolean(KEY_MEDIA_EXPAND, false)
    }

    fun setMediaExpand(expand: Boolean) {
        val edit = mSp.edit()
        edit.putBoolean(KEY_MEDIA_EXPAND, expand)
        edit.commit()
    }

    fun getCommonApps(): MutableList<ComponentName> {
        val json = mSp.getString(KEY_COMMON_APPS_NAME, "")
        val components: MutableList<ComponentName> = ArrayList<ComponentName>()
        // A missing key yields "", which JSONArray rejects; the exception is swallowed and the
        // list stays empty. If a later item is not an object, the entries added before it are
        // still returned.
        try {
            val jsonArray = JSONArray(json)
            val total = jsonArray.length()
            for (i in 0..<total) {
                val item = jsonArray.getJSONObject(i)
                // Objects lacking either field are skipped, so a list saved with only "pkg" fields
                // reads back empty here.
                if (item.has("pkg") && item.has("clazz")) {
                    components.add(
                        ComponentName(
                            item.getString("pkg"),
                            item.getString("clazz")
                        )
                    )
                }
            }
        } catch (e: Exception) {
        }
        return components
    }

    fun setCommonApps(list: List<ComponentName>) {
        val jsonArray = JSONArray()
        for (comp in list) {
            val item = JSONObject()
            item.put("pkg", comp.packageName)
            item.put("clazz", comp.className)
            jsonArray.put(item)
        }
        val edit = mSp.edit()
        edit.putString(KEY_COMMON_APPS_NAME, jsonArray.toString())
        edit.commit()
    }

    fun getEmbeddedApps(): MutableList<String> {
        val json = mSp.getString(KEY_EMBEDDED_APPS_NAME, "")
        val apps: MutableList<String> = ArrayList<String>()
        try {
            val jsonArray = JSONArray(json)
            val total = jsonArray.length()
            for (i in 0..<total) {
                val item = jsonArray.getJSONObject(i)
                if (item.has("pkg")) {
                    apps.add(item.getString("pkg"))
                }
            }
        } catch (e: Exception) {
        }
        // Duplicates are dropped and the stored order is kept. For example, "a","b","a" comes
        // back as "a","b".
        return ArrayList<String>(apps.distinct())
    }

    fun setEmbeddedApps(list: List<String>) {
        val jsonArray = JSONArray()
        for (pkg in list) {
            val item = JSONObject()
            item.put("pkg", pkg)
            jsonArray.put(item)
        }
        val edit = mSp.edit()
        edit.putString(KEY_EMBEDDED_APPS_NAME, jsonArray.toString())
        // apply() updates memory at once and writes to disk in the background, unlike the commit()
        // used by the boolean and common-app setters.
        edit.apply()
    }

    /**
     * This is a general form of getCommonApps for any key, with the same skipping and empty-list
     * rules. A key that holds a non-array string reads back empty.
     */
    fun getComponentNames(key: String): MutableList<ComponentName> {
        val json = mSp.getString(key, "")
        val pkgs: MutableList<ComponentName> = ArrayList<ComponentName>()
        try {
            val jsonArray = JSONArray(json)
            val total = jsonArray.length()
            for (i in 0..<total) {
                val item = jsonArray.getJSONObject(i)
                if (item.has("pkg") && item.has("clazz")) {
                    pkgs.add(ComponentName(item.getString("pkg"), item.getString("clazz")))
                }
            }
        } catch (e: Exception) {
        }
        return pkgs
    }

    /**
     * Writes the format getComponentNames reads. Saving an empty list stores "[]", which reads
     * back as an empty list.
     */
    fun setComponentNames(key: String, list: List<ComponentName>) {
        val jsonArray = JSONArray()
        for (pkg in list) {
            val item = JSONObject()
            item.put("pkg", pkg.packageName)
            item.put("clazz", pkg.className)
            jsonArray.put(item)
        }
        val edit = mSp.edit()
        edit.putString(key, jsonArray.toString())
        edit.apply()
    }
}
