/*
 * Copies the audio and video tracks of a local video into a new MP4 in the cache directory without
 * re-encoding, writes a JPEG preview of its first sync frame, and returns both file URIs with the
 * upright size, duration and byte count. The input is checked for location, size, duration and
 * resolution before any copying starts. The retriever supplies metadata and the preview frame, and
 * the extractor feeds samples to the muxer. Any failure deletes both outputs and throws
 * ReportVideoException, and all three media objects are released in the finally block.
 */
package ru.quaberen.dsmedia

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri

import java.io.File
import java.nio.ByteBuffer
import java.util.UUID

import kotlin.math.max
import kotlin.math.min

fun prepareReportVideo(ctx: Context, uri: String): Map<String, Any> {
    if (!uri.startsWith("file://")) throw ReportVideoException()
    val path = Uri.parse(uri).path ?: throw ReportVideoException()
    val input = File(path).canonicalFile
    // Only regular files inside the app's own storage directories are accepted
    val allowed = listOf(ctx.cacheDir, ctx.filesDir, ctx.noBackupFilesDir, ctx.externalCacheDir)
        .filterNotNull()
    // The trailing separator stops a sibling such as "cache2" from matching "cache", and
    // canonicalFile has already resolved "..". Accepted files run from 1 byte to 500 MiB.
    if (allowed.none { input.path.startsWith(it.canonicalPath + File.separator) } || !input.isFile ||
        input.length() <= 0 || input.length() > 500L * 1024 * 1024
    ) throw ReportVideoException()

    val dir = File(ctx.cacheDir, "ds-video").apply { mkdirs() }
    val id = UUID.randomUUID().toString()
    val video = File(dir, "$id.mp4")
    val preview = File(dir, "$id.jpg")
    var muxer: MediaMuxer? = null
    var started = false
    val retriever = MediaMetadataRetriever()
    val extractor = MediaExtractor()
    try {
        retriever.setDataSource(input.path)
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull() ?: 0L
        // Duration is in milliseconds, so the cap of 1,200,000 is 20 minutes; missing or
        // unparsable metadata counts as 0 and is rejected.
        if (duration <= 0L || duration > 1_200_000L) throw ReportVideoException()
        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull() ?: 0
        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull() ?: 0
        // The product is computed as Long to avoid Int overflow; 3840×2160 = 8,294,400 pixels
        // passes the 33,554,432 cap.
        if (width <= 0 || height <= 0 || width.toLong() * height > 32L * 1024 * 1024) {
            throw ReportVideoException()
        }
        extractor.setDataSource(input.path)
        muxer = MediaMuxer(video.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            ?.toIntOrNull() ?: 0
        // Any other rotation value is ignored, leaving the muxer's default orientation.
        if (rotation in listOf(0, 90, 180, 270)) muxer.setOrientationHint(rotation)
        // Maps extractor track index to muxer track index; only tracks added here are selected, so
        // only their samples are read.
        val tracks = mutableMapOf<Int, Int>()
        var hasVideo = false
        // Starts at 8 MiB and grows to the largest declared KEY_MAX_INPUT_SIZE, which is capped at
        // 16 MiB per track.
        var bufferSize = 8 * 1024 * 1024
        for (index in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(index)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
            if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
            if (tracks.size >= 8) throw ReportVideoException()
            hasVideo = hasVideo || mime.startsWith("video/")
            val trackBuffer = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            } else 0
            if (trackBuffer > 16 * 1024 * 1024) throw ReportVideoException()
            bufferSize = maxOf(bufferSize, trackBuffer)
            tracks[index] = muxer.addTrack(format)
            extractor.selectTrack(index)
        }
        if (!hasVideo) throw ReportVideoException()
        // Every addTrack call must come before start. started tells the finally block that the
        // muxer still needs stopping.
        muxer.start()
        started = true
        val buffer = ByteBuffer.allocateDirect(bufferSize)
        val info = MediaCodec.BufferInfo()
        var samples = 0
        while (true) {
            buffer.clear()
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            val output = tracks[extractor.sampleTrackIndex] ?: throw ReportVideoException()
            // A sample larger than the buffer, or a partial or encrypted one, aborts the copy.
            // Otherwise bytes and presentation time pass through unchanged, and SYNC becomes
            // KEY_FRAME.
            if (size > buffer.capacity() || extractor.sampleFlags and
                (MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME or MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0
            ) throw ReportVideoException()
            val keyFrame = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
            info.set(0, size, extractor.sampleTime, if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            muxer.writeSampleData(output, buffer, info)
            samples++
            if (video.length() > 500L * 1024 * 1024) throw ReportVideoException()
            extractor.advance()
        }
        muxer.stop()
        // Cleared before validation so that finally does not stop the muxer a second time.
        started = false
        if (samples == 0 || video.length() <= 0 || video.length() > 500L * 1024 * 1024) {
            throw ReportVideoException()
        }
        val source = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ?: throw ReportVideoException()
        // Scales the longer side down to 480. For example, 1920×1080 gives 0.25 and a 480×270
        // preview, and smaller frames keep their size.
        val ratio = min(1.0, 480.0 / max(source.width, source.height))
        val thumb = Bitmap.createScaledBitmap(
            source,
            max(1, (source.width * ratio).toInt()),
            max(1, (source.height * ratio).toInt()),
            true,
        )
        preview.outputStream().use {
            if (!thumb.compress(Bitmap.CompressFormat.JPEG, 75, it)) throw ReportVideoException()
        }
        // createScaledBitmap can return the source itself when the size is unchanged, so thumb is
        // recycled only when it is a separate bitmap.
        if (thumb !== source) thumb.recycle()
        source.recycle()
        // Portrait rotations swap the reported dimensions
        val upright = rotation != 90 && rotation != 270
        return mapOf(
            "uri" to Uri.fromFile(video).toString(),
            "previewUri" to Uri.fromFile(preview).toString(),
            "width" to if (upright) width else height,
            "height" to if (upright) height else width,
            "durationMs" to duration,
            "sizeBytes" to video.length(),
        )
    } catch (error: Exception) {
        // Every error, including one already thrown above, is replaced by a new
        // ReportVideoException, and partial outputs are removed.
        video.delete()
        preview.delete()
        throw ReportVideoException()
    } finally {
        // Each release sits in its own try so that one failure cannot skip the others.
        if (started && muxer != null) {
            try {
                muxer.stop()
            } catch (e: Exception) {
            }
        }
        try {
            muxer?.release()
        } catch (e: Exception) {
        }
        try {
            extractor.release()
        } catch (e: Exception) {
        }
        try {
            retriever.release()
        } catch (e: Exception) {
        }
    }
}
