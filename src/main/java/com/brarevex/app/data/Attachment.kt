/*
 * Holds a file's name, MIME type, raw bytes and optional extracted text. It derives type flags and
 * a readable size label from these, and compares attachments by content.
 */
package com.brarevex.app.data

data class Attachment(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    val textContent: String? = null
) {
    val isText: Boolean get() = textContent != null
    val isImage: Boolean get() = mime.startsWith("image/")
    val isPdf: Boolean get() = mime == "application/pdf"
    /**
     * Units step at 1024, so 1536 bytes gives 1536 / 1024.0 = 1.5 shown as "1.5 KB", and 1023
     * bytes stays "1023 B".
     */
    val sizeLabel: String get() = when {
        bytes.size < 1024 -> "${bytes.size} B"
        bytes.size < 1024 * 1024 -> "%.1f KB".format(bytes.size / 1024.0)
        else -> "%.1f MB".format(bytes.size / 1024.0 / 1024.0)
    }

    // Compares bytes by content; hashCode uses only name and mime.
    override fun equals(other: Any?): Boolean =
        this === other || other is Attachment && name == other.name &&
                mime == other.mime && bytes.contentEquals(other.bytes)
    override fun hashCode(): Int = 31 * name.hashCode() + mime.hashCode()
}
