/*
 * Keeps one process-wide encrypted preferences store for device data. On first use it copies
 * values from an older plain file into that store. getDevicePrefs builds the store through
 * createSecurePrefs and runs migrateIfNeeded on it before publishing it to securePrefs.
 */
package app.vpn

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

object DeviceSecurePrefs {

    @JvmField
    @Volatile
    var securePrefs: SharedPreferences? = null

    @JvmField
    @Volatile
    var cachedPrefs: SharedPreferences? = null

    private const val KEY_MIGRATED = "secure_migrated_v1"

    // The names other classes use for the main store (raldarex_secure). Each of them means
    // cachedPrefs: open/create hand back a store already published under any of the three fields,
    // so every double-checked block ends up with the same instance.
    @JvmField
    @Volatile
    var prefs: SharedPreferences? = null

    @JvmField
    @Volatile
    var cached: SharedPreferences? = null

    private const val MAIN_FILE = "raldarex_secure"

    @JvmStatic
    fun open(context: Context, fileName: String): SharedPreferences {
        if (fileName == MAIN_FILE) {
            val existing = cachedPrefs ?: prefs ?: cached
            if (existing != null) {
                if (cachedPrefs == null) cachedPrefs = existing
                return existing
            }
        }
        return createSecurePrefs(context, fileName)
    }

    @JvmStatic
    fun create(context: Context, fileName: String): SharedPreferences = open(context, fileName)

    @JvmStatic
    fun migrate(context: Context, oldPrefsFile: String, newPrefs: SharedPreferences) =
        migrateIfNeeded(context, oldPrefsFile, newPrefs)

    @JvmStatic
    fun migrateFrom(context: Context, oldPrefsFile: String, newPrefs: SharedPreferences) =
        migrateIfNeeded(context, oldPrefsFile, newPrefs)

    @JvmStatic
    fun migratePrefs(context: Context, oldPrefsFile: String, newPrefs: SharedPreferences) =
        migrateIfNeeded(context, oldPrefsFile, newPrefs)

    @JvmStatic
    fun migrateIfNeeded(context: Context, oldPrefsFile: String, newPrefs: SharedPreferences) {
        // A flag stored in the new store makes migration happen once; after it is set, the old
        // file is never read again.
        if (newPrefs.getBoolean(KEY_MIGRATED, false)) return

        val old = context.getSharedPreferences(oldPrefsFile, Context.MODE_PRIVATE)
        val all = old.all
        // An empty old file still sets the flag, so it is not reopened on every launch.
        if (all.isEmpty()) {
            newPrefs.edit().putBoolean(KEY_MIGRATED, true).apply()
            return
        }
        val out = newPrefs.edit()
        for ((k, v) in all) {
            if (k == KEY_MIGRATED) continue
            // Null values are skipped, and value types not listed below fall through unwritten.
            val value = v ?: continue
            when (value) {
                is String -> out.putString(k, value)
                is Boolean -> out.putBoolean(k, value)
                is Int -> out.putInt(k, value)
                is Long -> out.putLong(k, value)
                is Float -> out.putFloat(k, value)
                is Set<*> -> @Suppress("UNCHECKED_CAST") out.putStringSet(k, value as Set<String>)
            }
        }
        // The copied values and the flag are committed synchronously before the old file is
        // cleared.
        out.putBoolean(KEY_MIGRATED, true).commit()
        old.edit().clear().commit()
    }

    @JvmStatic
    fun createSecurePrefs(context: Context, fileName: String): SharedPreferences {
        // Any exception from getting the key or opening the encrypted file returns an unencrypted
        // private file named fileName plus _fallback instead.
        return try {
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                fileName,
                masterKey,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // If ядро даёт сбои шифрования — продолжаем работу, но БЕЗ падения.
            context.getSharedPreferences("${fileName}_fallback", Context.MODE_PRIVATE)
        }
    }

    fun getDevicePrefs(ctx: Context): SharedPreferences {
        // The volatile read answers most calls without locking. The recheck inside synchronized
        // keeps two threads from both creating and migrating the store.
        securePrefs?.let { return it }
        return synchronized(this) {
            securePrefs ?: run {
                // The application context keeps the singleton from holding a shorter-lived
                // Context.
                val appContext = ctx.applicationContext
                createSecurePrefs(appContext, "raldarex_device_secure").also {
                    migrateIfNeeded(appContext, "raldarex_device", it)
                    securePrefs = it
                }
            }
        }
    }
}
