package app.core

import android.content.Context
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Migrates preferences from the old unencrypted SharedPreferences to encrypted storage
 */
object PreferencesMigrator {
    
    /**
     * Migrates data from the old unencrypted shared preferences file to the new encrypted one.
     * Does nothing below API 23.
     * @param context Context used to open both preference files
     */
    fun migrateToEncrypted(context: Context) {
        // EncryptedSharedPreferences and MasterKeys need API 23, so older devices keep the plain
        // file as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        val oldPrefName = "locus-lotr-sdk"
        
        // Get old preferences
        val oldPrefs = context.getSharedPreferences(oldPrefName, Context.MODE_PRIVATE)
        
        // If there are no entries, nothing to migrate
        if (oldPrefs.all.isEmpty()) {
            // An empty old file means there is nothing to copy, so the master key and encrypted
            // file are not created here.
            return
        }
        
        // Get encrypted preferences
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        val encryptedPrefs = EncryptedSharedPreferences.create(
            "locus-lotr-sdk-prefs",
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        
        // Copy all values from old to new
        val editor = encryptedPrefs.edit()
        val oldEditor = oldPrefs.edit()
        
        // Every key is removed from the old file and its value, of whichever type, written to the
        // new one.
        oldPrefs.all.forEach { (key, value) ->
            @Suppress("UNCHECKED_CAST")
            when (value) {
                is String -> editor.putString(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Set<*> -> editor.putStringSet(key, value as Set<String>)
            }
            
            // Clear old value
            oldEditor.remove(key)
        }
        
        // Apply changes
        editor.apply()
        // The encrypted editor is applied first, so the copied values are queued before the old
        // entries are cleared.
        oldEditor.apply()
    }
}
