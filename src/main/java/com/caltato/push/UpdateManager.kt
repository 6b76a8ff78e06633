/*
 * Compares the installed app's version code with the one the server API reports and, when the
 * server's is higher, returns its release details. The check runs on the IO dispatcher, so it can
 * be called from a main-thread coroutine. Any failure yields null, which callers see the same as
 * no update.
 */
package com.caltato.push

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateManager(private val context: Context) {
    private val api = RetrofitClient.api
    
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val releaseDate: String,
        val releaseNotes: String,
        val downloadUrl: String,
        val forceUpdate: Boolean
    )

    suspend fun checkForUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val currentVersionCode = getCurrentVersionCode()
            val response = api.checkUpdate()
            
            if (DEBUG) android.util.Log.d(TAG, "Текущая версия: $currentVersionCode, Сервер: ${response.version_code}")
            
            // Only a strictly higher server code counts, so equal codes mean no update.
            if (response.version_code > currentVersionCode) {
                if (DEBUG) android.util.Log.d(TAG, "Доступно обновление: ${response.version_name}")
                return@withContext UpdateInfo(
                    versionCode = response.version_code,
                    versionName = response.version_name,
                    releaseDate = response.release_date,
                    releaseNotes = response.release_notes,
                    downloadUrl = response.download_url,
                    forceUpdate = response.force_update
                )
            } else {
                if (DEBUG) android.util.Log.d(TAG, "Обновлений нет")
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Ошибка проверки обновлений: ${e.message}")
        }
        return@withContext null
    }

    fun cleanup() {
    }

    private fun getCurrentVersionCode(): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Narrowing the long code to Int keeps only its lower 32 bits.
            packageInfo.longVersionCode.toInt()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Ошибка получения версии: ${e.message}")
            // With this fallback, any server version code above 1 is reported as an update.
            1
        }
    }

    companion object {
        /**
         * While false, the debug logs are skipped, but the error logs in the catch blocks are
         * still written.
         */
        private const val DEBUG = false
        private const val TAG = "PushClient.UpdateManager"
    }
}
