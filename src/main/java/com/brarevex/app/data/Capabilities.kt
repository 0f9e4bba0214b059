package com.brarevex.app.data

object Capabilities {

    /**
     * Returns the file-input support for a given (provider, model). Conservative:
     * we err on the side of "no" so we don't send payloads the API will reject.
     */
    fun supportFor(provider: Provider, model: String): FileSupport {
        // Lowercasing makes the checks case-insensitive, so "GPT-4o-mini" counts as gpt-4o.
        val m = model.lowercase()
        // OpenRouter ids are matched by substring, so vendor-prefixed ids such as "openai/gpt-4o"
        // still match. Other providers match by prefix.
        return when (provider) {
            // Anthropic: images and PDFs.
            Provider.ANTHROPIC -> FileSupport(images = true, pdf = true)

            // Google Gemini: image, PDF, audio, and video.
            Provider.GEMINI -> FileSupport(
                images = true, pdf = true, audio = true, video = true
            )

            // OpenAI: gpt-4o*, gpt-5* and gpt-4-turbo* accept images.
            Provider.OPENAI -> if (
                m.startsWith("gpt-4o") ||
                        m.startsWith("gpt-5") ||
                        m.startsWith("gpt-4-turbo")
            ) FileSupport(images = true, pdf = false) else FileSupport.NONE

            // xAI Grok: grok-2*, grok-3* and any "vision" model accept images.
            Provider.XAI -> if (
                m.startsWith("grok-2") ||
                        m.startsWith("grok-3") ||
                        m.contains("vision")
            ) FileSupport(images = true, pdf = false) else FileSupport.NONE

            // OpenRouter: depends on underlying model. Conservative — only the
            // well-known vision families. If unsure, return NONE.
            Provider.OPENROUTER -> if (
                m.contains("gemini") || m.contains("vision") ||
                        m.contains("gpt-4o") || m.contains("claude")
            ) FileSupport(images = true, pdf = false) else FileSupport.NONE

            // Other providers: no file support.
            else -> FileSupport.NONE
        }
    }
}
