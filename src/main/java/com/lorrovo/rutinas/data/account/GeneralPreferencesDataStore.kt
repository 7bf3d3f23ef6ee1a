package com.lorrovo.rutinas.data.account

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one DataStore instance for the "general_preferences" file.
 */
private val Context.accountPreferences: DataStore<Preferences>
    by preferencesDataStore(name = "general_preferences")
