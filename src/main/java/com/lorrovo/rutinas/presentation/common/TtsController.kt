/*
 * Holds a single TextToSpeech engine that speaks only when initialization succeeds and an
 * installed Spanish voice not needing the network is selected. The plain flag listo gates hablar
 * and estaListo, and disponible mirrors it for observers. Finished utterance ids reach callers
 * through observarFinDeNarracion. After liberar the engine is shut down and stays unavailable.
 */
package com.lorrovo.rutinas.presentation.common

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow

@Singleton
class TtsController @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val _disponible = MutableStateFlow(false)
    val disponible: StateFlow<Boolean> = _disponible.asStateFlow()

    private var listo = false

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) {
            val engine = tts
            val vozLocal = engine.voices
                ?.firstOrNull { it.locale.language == "es" && !it.isNetworkConnectionRequired }
            // listo stays false if no voice matches or setVoice fails, so a device without an
            // offline Spanish voice stays silent.
            listo = vozLocal != null && engine.setVoice(vozLocal) == TextToSpeech.SUCCESS
        }
        // Set on every status, so a failed initialization publishes false.
        _disponible.value = listo
    }

    /**
     * The default id is the text's hash, so identical texts share an id.
     */
    fun hablar(texto: String, utteranceId: String = texto.hashCode().toString()) {
        if (!listo) return
        // QUEUE_FLUSH cuts off anything still speaking or queued.
        tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
    }

    /**
     * Setting the engine listener replaces any earlier one, and it is cleared when collection
     * stops.
     */
    fun observarFinDeNarracion(): Flow<String> = callbackFlow {
        val listener = object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) {
                if (utteranceId != null) trySend(utteranceId)
            }

            @Deprecated("Deprecated en la API de Android")
            override fun onError(utteranceId: String?) = Unit
        }
        tts.setOnUtteranceProgressListener(listener)
        awaitClose {
            tts.setOnUtteranceProgressListener(null)
        }
    }

    fun detener() {
        tts.stop()
    }

    fun estaListo(): Boolean = listo

    fun liberar() {
        // Cleared first so later hablar calls return early.
        listo = false
        _disponible.value = false
        tts.stop()
        tts.shutdown()
    }
}
