/*
 * Keeps the launcher settings as one JSON file through Jetpack DataStore. The serializer turns a
 * Settings value into JSON text and back. The context extension hands out the DataStore built on
 * that serializer. Text that fails to parse becomes a CorruptionException, which DataStore treats
 * as a corrupt file rather than as an I/O error.
 */
package eu.elderex.launcher.ui.settings

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.Serializer
import androidx.datastore.dataStore
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** Settings as JSON: missing fields take their defaults, unknown ones are skipped. */
class SettingsSerializer : Serializer<Settings> {
    private val json = Json { ignoreUnknownKeys = true }

    override val defaultValue: Settings get() = Settings()

    override suspend fun readFrom(input: InputStream): Settings = try {
        json.decodeFromString(Settings.serializer(), input.readBytes().decodeToString())
    } catch (e: SerializationException) {
        throw CorruptionException("cannot read settings", e)
    }

    override suspend fun writeTo(t: Settings, output: OutputStream) {
        output.write(json.encodeToString(Settings.serializer(), t).encodeToByteArray())
    }
}

/**
 * The dataStore property delegate builds one DataStore for this file name and returns it on every
 * access.
 */
val Context.settingsDataStore: DataStore<Settings> by dataStore("settings.json", SettingsSerializer())
