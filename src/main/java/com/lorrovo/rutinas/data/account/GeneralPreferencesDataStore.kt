/*
 * Stores general display and sound preferences in a Preferences DataStore and exposes them as a
 * Flow of GeneralPreferences. Defaults fill in missing keys, and sound and vibration are gated by
 * the device hardware. Setters edit one key each. A set of reminder ids is added to one at a time
 * and read-and-cleared in a single edit.
 */
package com.lorrovo.rutinas.data.account

import android.content.Context
import android.content.pm.PackageManager
import android.os.Vibrator

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lorrovo.rutinas.domain.model.GeneralPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per process for this file name; a second DataStore on the same
 * file in one process is an error.
 */
private val Context.accountPreferences: DataStore<Preferences>
    by preferencesDataStore(name = "general_preferences")

/**
 * The primary constructor accepts the store and hardware flags directly. The injected constructor
 * derives them from the device.
 */
@Singleton
class GeneralPreferencesDataStore(
    private val store: DataStore<Preferences>,
    private val hasSound: Boolean,
    private val hasVibration: Boolean
) {
    @Inject
    constructor(@ApplicationContext context: Context) : this(
        context.accountPreferences,
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT),
        (context.getSystemService(Vibrator::class.java)?.hasVibrator() == true)
    )

    private val theme = stringPreferencesKey("theme")
    private val notifications = booleanPreferencesKey("notifications")
    private val sound = booleanPreferencesKey("sound")
    private val vibration = booleanPreferencesKey("vibration")
    private val lowStimulus = booleanPreferencesKey("ui_low_stimulus")
    private val readingScale = floatPreferencesKey("ui_reading_scale")
    private val autoReadSteps = booleanPreferencesKey("ui_auto_read_steps")
    private val pictogramBackground = stringPreferencesKey("pictogram_background")
    private val scheduledReminderIds = stringSetPreferencesKey("scheduled_reminder_ids")
    // An IOException while reading is replaced by empty preferences, so every field takes its
    // default; any other error is rethrown.
    val preferences: Flow<GeneralPreferences> = store.data.catch {
        if (it is IOException) emit(emptyPreferences()) else throw it
    }.map {
        GeneralPreferences(
            theme = if (it[theme] == GeneralPreferences.Theme.LIGHT.name) GeneralPreferences.Theme.LIGHT else GeneralPreferences.Theme.DARK,
            notificationsEnabled = it[notifications] ?: true,
            soundEnabled = hasSound && (it[sound] ?: true),
            vibrationEnabled = hasVibration && (it[vibration] ?: !hasSound),
            lowStimulus = it[lowStimulus] ?: false,
            // Only the scales 1.0 and 1.2 are accepted; anything else falls back to 1.0
            readingScale = it[readingScale]?.takeIf { scale -> scale == 1.0f || scale == 1.2f } ?: 1.0f,
            autoReadSteps = it[autoReadSteps] ?: false,
            pictogramBackground = if (it[pictogramBackground] == GeneralPreferences.PictogramBackground.WHITE.name) GeneralPreferences.PictogramBackground.WHITE else GeneralPreferences.PictogramBackground.BLACK
        )
    }
    suspend fun setTheme(value: GeneralPreferences.Theme) { store.edit { it[theme] = value.name } }
    suspend fun setNotifications(value: Boolean) { store.edit { it[notifications] = value } }
    suspend fun setSound(value: Boolean) { store.edit { it[sound] = value } }
    suspend fun setVibration(value: Boolean) { store.edit { it[vibration] = value } }
    suspend fun setLowStimulus(value: Boolean) { store.edit { it[lowStimulus] = value } }
    // Mirrors the read-side filter: 1.5f is stored as 1.0f.
    suspend fun setReadingScale(value: Float) { store.edit { it[readingScale] = if (value == 1.2f) 1.2f else 1.0f } }
    suspend fun setAutoReadSteps(value: Boolean) { store.edit { it[autoReadSteps] = value } }
    suspend fun setPictogramBackground(value: GeneralPreferences.PictogramBackground) { store.edit { it[pictogramBackground] = value.name } }

    // Ids are stored as strings in a set, so remembering the same id twice keeps one entry.
    suspend fun rememberReminder(id: Int) {
        store.edit { preferences ->
            preferences[scheduledReminderIds] = preferences[scheduledReminderIds].orEmpty() + id.toString()
        }
    }

    suspend fun consumeReminderIds(): Set<Int> {
        var ids = emptySet<Int>()
        // The read and the removal happen in one edit, so an id added between them cannot be lost.
        // Non-numeric entries are dropped. `ids` is set inside the edit block and stays empty when
        // nothing was stored.
        store.edit { preferences ->
            ids = preferences[scheduledReminderIds].orEmpty().mapNotNull { it.toIntOrNull() }.toSet()
            preferences.remove(scheduledReminderIds)
        }
        return ids
    }
}
