/*
 * Writes a multipart/form-data body directly to the stream. Each part opens with the boundary line
 * and its Content-Disposition header. A text part follows with its value, and a file part with its
 * filename, content type and raw bytes.
 */
package formdata

import multipart.MultipartPart
import java.io.FileNotFoundException
import java.io.OutputStream

/**
 * Writes [parts] as a multipart/form-data body with [boundary]. A file part whose file does not
 * exist throws [FileNotFoundException].
 */
@Throws(FileNotFoundException::class)
fun OutputStream.write(parts: List<MultipartPart>, boundary: String) {
    parts.forEach { part ->
        write("--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"".toByteArray())
        when (part) {
            is MultipartPart.Text -> write("\r\n\r\n${part.value}".toByteArray())
            is MultipartPart.FilePart -> {
                write("; filename=\"${part.file.name}\"\r\nContent-Type: ${part.contentType}\r\n\r\n".toByteArray())
                // The whole file is read into memory before it is written.
                write(part.file.readBytes())
            }
        }
        write("\r\n".toByteArray())
    }
    // With boundary "b", the body closes with "--b--" and a CRLF.
    write("--$boundary--\r\n".toByteArray())
}
