/*
 * Part of the Firebase AI stand-in (see ../FirebaseAI.kt): the configuration types that the app
 * builds. The stand-in's model does not read them.
 */
package com.google.firebase.ai.type

class GenerativeBackend private constructor() {
    companion object {
        fun googleAI() = GenerativeBackend()
    }
}

class GenerationConfig internal constructor(val temperature: Float?, val maxOutputTokens: Int?) {
    class Builder {
        var temperature: Float? = null
        var maxOutputTokens: Int? = null

        fun build() = GenerationConfig(temperature, maxOutputTokens)
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit) = GenerationConfig.Builder().apply(init).build()

class Content internal constructor(val parts: List<String>) {
    class Builder {
        private val parts = mutableListOf<String>()

        fun text(text: String) {
            parts += text
        }

        fun build() = Content(parts)
    }
}

fun content(init: Content.Builder.() -> Unit) = Content.Builder().apply(init).build()
