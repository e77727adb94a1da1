/*
 * Models the parts of a multipart/form-data body as text or file; a file part defaults to the
 * generic binary content type.
 */
package multipart

import java.io.File

/** A named part of a multipart/form-data body: a text value or a file's content. */
sealed class MultipartPart(val name: String) {
    class Text(name: String, val value: String) : MultipartPart(name)

    class FilePart(name: String, val file: File, val contentType: String = "application/octet-stream") : MultipartPart(name)
}
