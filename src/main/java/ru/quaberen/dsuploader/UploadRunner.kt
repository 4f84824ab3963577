/*
 * Performs one PUT of a file slice. It opens the local URI through FileSource, skips to
 * spec.offset, then streams spec.length bytes over an HttpURLConnection in fixed-length mode,
 * reporting progress and polling isStopped between buffers. The result is Http with status and
 * ETag, FileMissing for an unreadable or short file, Cancelled on stop, or Network for any
 * IOException. Once opened, the connection is disconnected in finally.
 */
package ru.quaberen.dsuploader

import android.content.Context
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal object UploadRunner {

    /**
     * Читает spec.length байт начиная с spec.offset и PUT-ит их на spec.url.
     * Данные передаются буфером по 64 КБ. Ошибки ввода-вывода возвращаются как Network.
     */
    fun run(
        ctx: Context,
        spec: UploadSpec,
        isStopped: () -> Boolean,
        onProgress: (sent: Long, total: Long) -> Unit
    ): UploadOutcome {
        // Open failures are classified before any network work, so a missing or unreadable file
        // yields FileMissing rather than Network.
        val input = try {
            FileSource.open(ctx, spec.localUri)
        } catch (e: FileNotFoundException) {
            return UploadOutcome.FileMissing
        } catch (e: SecurityException) {
            return UploadOutcome.FileMissing
        }

        var connection: HttpURLConnection? = null
        try {
            // use closes the file stream on every exit from the lambda, including the early
            // returns.
            return input.use { stream ->
                var skipped = spec.offset
                // skip may advance fewer bytes than asked, hence the loop. A step of 0 or less is
                // treated as a file shorter than offset, for example an offset of 10 MB on an 8 MB
                // file.
                while (skipped > 0) {
                    val step = stream.skip(skipped)
                    if (step <= 0) return UploadOutcome.FileMissing
                    skipped -= step
                }

                connection = (URL(spec.url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "PUT"
                    doOutput = true
                    useCaches = false
                    // A redirect is not followed, so a 3xx comes back as the Http status.
                    instanceFollowRedirects = false
                    connectTimeout = 30_000
                    readTimeout = 120_000
                    // Длина известна заранее, поэтому без chunked.
                    setFixedLengthStreamingMode(spec.length)
                    for ((headerName, value) in spec.headers) {
                        setRequestProperty(headerName, value)
                    }
                    // For example, a slice with offset 0 and length 5 MB of a 12 MB file is sent
                    // without a mime-based Content-Type.
                    if (spec.headers.keys.none { key -> key.equals("content-type", ignoreCase = true) } &&
                        spec.mime.isNotEmpty() &&
                        spec.offset == 0L &&
                        spec.length == spec.sizeBytes
                    ) {
                        // Content-Type из mime, только если его нет в заголовках и файл уходит целиком.
                        setRequestProperty("Content-Type", spec.mime)
                    }
                }

                // Not use: closing a fixed-length stream that is short throws, which would turn the
                // early returns below into Network.
                connection!!.outputStream.let { out ->
                    val buffer = ByteArray(64 * 1024)
                    var remaining = spec.length
                    var sent = 0L
                    var lastReport = 0L
                    while (remaining > 0) {
                        // Остановка проверяется на границе каждого буфера.
                        if (isStopped()) return UploadOutcome.Cancelled
                        // Never reads past offset+length. For example, length 100000 gives reads
                        // of 65536 and then 34464.
                        val want = minOf(buffer.size.toLong(), remaining).toInt()
                        val read = stream.read(buffer, 0, want)
                        // End of stream before remaining reaches 0 means the file is shorter than
                        // offset+length.
                        if (read < 0) return UploadOutcome.FileMissing
                        out.write(buffer, 0, read)
                        remaining -= read
                        sent += read
                        val now = System.currentTimeMillis()
                        // lastReport starting at 0 makes the first buffer report. The remaining ==
                        // 0 check guarantees a final call with sent equal to total.
                        if (now - lastReport >= 250 || remaining == 0L) {
                            onProgress(sent, spec.length)
                            lastReport = now
                        }
                    }
                    out.close()
                }

                // responseCode blocks until the server answers the fully written body.
                val status = connection!!.responseCode
                val etag = connection!!.getHeaderField("ETag")
                // Дочитываем тело ответа.
                try {
                    // For 4xx/5xx the body comes from errorStream, because HttpURLConnection's
                    // inputStream throws for those codes. errorStream may be null, which skips the
                    // read.
                    val body =
                        if (status >= 400) connection!!.errorStream else connection!!.inputStream
                    body?.use { it.readBytes() }
                } catch (_: IOException) {
                    // Ошибка чтения тела не влияет на результат.
                }
                UploadOutcome.Http(status, etag)
            }
        } catch (e: IOException) {
            // Connect, write, response and malformed-URL failures all end here, and a null message
            // falls back to fixed text.
            return UploadOutcome.Network(e.message ?: "Сбой сети")
        } finally {
            connection?.disconnect()
        }
    }
}
