/*
 * Stand-in for the Gemini model behind Firebase AI Logic (com.google.firebase.ai), which no
 * registry here serves and which is not rebuilt. A reply's text is what the responder that a caller
 * sets on GenerativeModel returns for the prompt; with none set, sending fails as an unreachable
 * service does. It has no replies of its own.
 */
package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.GenerativeBackend
import java.io.IOException

fun Firebase.ai(backend: GenerativeBackend) = FirebaseAI()

class FirebaseAI internal constructor() {
    fun generativeModel(modelName: String, generationConfig: GenerationConfig, systemInstruction: Content) =
        GenerativeModel()
}

class GenerativeModel internal constructor() {
    fun startChat() = Chat()

    companion object {
        /** Gives the model's reply text for a prompt; null: the service can't be reached. */
        @Volatile
        var responder: ((String) -> String?)? = null
    }
}

class Chat internal constructor() {
    /**
     * No history is kept here; a real Chat sends earlier turns with each prompt.
     */
    suspend fun sendMessage(prompt: String): GenerateContentResponse {
        val responder = GenerativeModel.responder ?: throw IOException("The model service can't be reached")
        return GenerateContentResponse(responder(prompt))
    }
}

class GenerateContentResponse internal constructor(val text: String?)
