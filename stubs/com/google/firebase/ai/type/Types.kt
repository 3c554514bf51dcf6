/*
 * Part of the Firebase AI stand-in (see ../FirebaseAI.kt): the configuration types that the app
 * builds, which the stand-in's model takes and does not read.
 */
package com.google.firebase.ai.type

class GenerativeBackend private constructor() {
    companion object {
        fun googleAI() = GenerativeBackend()
    }
}

class GenerationConfig internal constructor() {
    class Builder {
        var temperature: Float? = null
        var maxOutputTokens: Int? = null

        fun build() = GenerationConfig()
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit) = GenerationConfig.Builder().apply(init).build()

class Content internal constructor() {
    class Builder {
        /**
         * Drops the text; the real builder adds it as a part.
         */
        fun text(text: String) {}

        fun build() = Content()
    }
}

fun content(init: Content.Builder.() -> Unit) = Content.Builder().apply(init).build()
