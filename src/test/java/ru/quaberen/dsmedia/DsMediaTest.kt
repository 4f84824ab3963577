/*
 * DsMedia through the started app, called as the JS bundle does, on video and PDF files the test
 * makes; the device's media input is registered with Robolectric's media shadows.
 */
package ru.quaberen.dsmedia

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri

import javax.imageio.ImageIO

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

import ru.quaberen.control.stand.Device

import java.io.File

/**
 * Each test boots a new Device. Media files are fakes: their metadata, frame and track come from
 * Robolectric shadows keyed by the file path.
 */
@RunWith(RobolectricTestRunner::class)
class DsMediaTest {
  private val device = Device().boot()
  /**
   * The app's cacheDir. Outputs go to its ds-video and ds-pdf folders, and video only accepts
   * input from inside it.
   */
  private val cache = device.app.cacheDir

  /**
   * Goes through Device.call, which keeps running jobs and the main looper until the promise
   * settles or 30 seconds pass.
   */
  private fun call(function: String, vararg args: Any?) = device.call("DsMedia", function, *args)

  /**
   * Gives the rejection code, or null when the promise resolved.
   */
  private fun code(function: String, vararg args: Any?) = call(function, *args).error?.code

  /**
   * Registers a 1920x1080 video: a duration, a rotation, a blue frame at time 0, and one track of
   * the given mime whose samples are SAMPLES.
   */
  private fun video(name: String, durationMs: Long, rotation: Int = 0, mime: String = "video/avc", dir: File = cache): File {
    // The file's own 64 bytes are filler. What the module reads as media comes only from the
    // shadows registered under file.path.
    val file = File(dir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }
    for ((key, value) in mapOf(
      MediaMetadataRetriever.METADATA_KEY_DURATION to "$durationMs",
      MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1920",
      MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "1080",
      MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "$rotation",
    )) ShadowMediaMetadataRetriever.addMetadata(file.path, key, value)
    val frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
    ShadowMediaMetadataRetriever.addFrame(file.path, 0L, frame)
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, SAMPLES)
    return file
  }

  @Test
  fun prepareVideoCopiesTheTrackAndWritesAPreview() {
    // Rotation 90 is given so the result's width and height must come out swapped.
    val result = call("prepareVideo", Uri.fromFile(video("clip.mp4", 5000, rotation = 90)).toString()).value as Map<*, *>
    val copy = File(Uri.parse(result["uri"] as String).path!!)
    assertEquals(File(cache, "ds-video"), copy.parentFile)
    assertArrayEquals(SAMPLES, copy.readBytes())
    // After rotation the 1920x1080 source reads as 1080 wide and 1920 high. durationMs must be the
    // Long 5000, and sizeBytes must equal the copy's length.
    assertEquals(listOf<Any>(1080, 1920, 5000L, copy.length()), listOf(result["width"], result["height"], result["durationMs"], result["sizeBytes"]))
    val preview = ImageIO.read(File(Uri.parse(result["previewUri"] as String).path!!))
    // 480x270 is the stored 1920x1080 frame scaled by a quarter. The frame is not turned by the
    // rotation.
    assertEquals(480 to 270, preview.width to preview.height)
  }

  @Test
  fun prepareVideoRejectsWhatItCannotPrepareAndLeavesNothing() {
    // Built under java.io.tmpdir, so this file lies outside the app's cache.
    val outside = video("outside.mp4", 5000, dir = File(System.getProperty("java.io.tmpdir")))
    for (uri in listOf(
      Uri.fromFile(outside).toString(),
      Uri.fromFile(File(cache, "missing.mp4")).toString(),
      Uri.fromFile(video("long.mp4", 1_200_001)).toString(),
      Uri.fromFile(video("audio.mp4", 5000, mime = "audio/mp4a-latm")).toString(),
      "content://media/1",
    )) {
      assertEquals(uri, "ERR_VIDEO", code("prepareVideo", uri))
    }
    // No partial copy may stay in ds-video. list() gives null when the folder was never made,
    // which orEmpty turns into an empty list.
    assertEquals(emptyList<String>(), File(cache, "ds-video").list()?.toList().orEmpty())
  }

  @Test
  fun prepareDirCreatesOrAcceptsADirectory() {
    val nested = File(device.app.filesDir, "a/b/c")
    assertEquals(Uri.fromFile(nested).toString(), call("prepareDir", Uri.fromFile(nested).toString()).value)
    assertEquals(Uri.fromFile(nested).toString(), call("prepareDir", nested.path).value)
    val file = File(device.app.filesDir, "plain").apply { writeText("x") }
    // Rejected inputs: a non-file scheme, a relative path, and a path below a regular file.
    for (dir in listOf("doc://x", "relative/dir", File(file, "sub").path)) assertEquals(dir, "ERR_DIR", code("prepareDir", dir))
  }

  @Test
  fun backupIsOffForEveryFile() {
    // Gives true even for a path that does not exist.
    assertEquals(true, call("isExcludedFromBackup", "file:///any").value)
  }

  /**
   * Always writes cache/doc.pdf, so each call replaces the last one. Every page is 200x100 points,
   * a 2:1 ratio.
   */
  private fun pdf(pages: Int): File = File(cache, "doc.pdf").also { file ->
    PDDocument().use { doc ->
      repeat(pages) { doc.addPage(PDPage(PDRectangle(200f, 100f))) }
      doc.save(file)
    }
  }

  @Test
  fun pdfInfoCountsPages() {
    assertEquals(mapOf("pages" to 2), call("pdfInfo", Uri.fromFile(pdf(2)).toString()).value)
    val text = File(cache, "note.txt").apply { writeText("not a pdf") }
    for (uri in listOf(text.path, File(cache, "none.pdf").path, "content://x/1.pdf")) assertEquals(uri, "ERR_PDF", code("pdfInfo", uri))
  }

  @Test
  fun pdfRenderWritesAPageAtAClampedWidth() {
    val file = pdf(2)
    // Page 1.0 is the second page, so pages count from zero. The asked width of 5000 is clamped to
    // 2400.
    val result = call("pdfRender", file.path, 1.0, 5000.0).value as Map<*, *>
    val out = File(Uri.parse(result["uri"] as String).path!!)
    // The name joins the hex of the path's hashCode, the page and the width. The same file, page
    // and width therefore always map to the same output file.
    assertEquals(File(File(cache, "ds-pdf"), "${Integer.toHexString(file.absolutePath.hashCode())}-1-2400.jpg"), out)
    // At 2:1, a width of 2400 gives a height of 1200.
    assertEquals(2400 to 1200, result["width"] to result["height"])
    assertEquals(2400, ImageIO.read(out).width)
    val small = call("pdfRender", file.path, 0.0, 10.0).value as Map<*, *>
    // A width of 10 is raised to 64, and 64 at 2:1 gives a height of 32.
    assertEquals(64 to 32, small["width"] to small["height"])
    // A two-page document has no page 2 and no page -1.
    for (page in listOf(2.0, -1.0)) assertEquals("ERR_PDF", code("pdfRender", file.path, page, 300.0))
  }

  private companion object {
    /**
     * The track's sample bytes, (i * 7) truncated to a byte. prepareVideo must copy them byte for
     * byte.
     */
    val SAMPLES = ByteArray(4096) { (it * 7).toByte() }
  }
}
