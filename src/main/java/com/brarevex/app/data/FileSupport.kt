package com.brarevex.app.data

/**
 * What file types a given (provider, model) accepts in the multimodal sense
 * (raw payload, not text extraction). Text is always listed.
 */
data class FileSupport(
    val images: Boolean,
    val pdf: Boolean,
    val audio: Boolean = false,
    val video: Boolean = false
) {
    /**
     * Only the four types in IMAGE_MIMES are accepted, even when images is true. For example,
     * "image/heic" is rejected.
     */
    fun acceptsImageMime(mime: String): Boolean =
        images && mime in IMAGE_MIMES

    fun acceptsPdf(mime: String): Boolean =
        pdf && mime == "application/pdf"

    /** Whether [a] may be sent as a raw file: an accepted image or an accepted PDF. */
    fun accepts(a: Attachment): Boolean =
        (a.isImage && acceptsImageMime(a.mime)) || (a.isPdf && acceptsPdf(a.mime))

    /**
     * Example: the Gemini support yields "text, images (jpg, png, gif, webp), PDF, audio, video".
     * NONE yields just "text".
     */
    fun describe(): String {
        val parts = mutableListOf("text")
        if (images) parts += "images (jpg, png, gif, webp)"
        if (pdf) parts += "PDF"
        if (audio) parts += "audio"
        if (video) parts += "video"
        return parts.joinToString(", ")
    }

    companion object {
        val IMAGE_MIMES = setOf(
            "image/jpeg", "image/png", "image/gif", "image/webp"
        )
        val NONE = FileSupport(false, false)
    }
}
