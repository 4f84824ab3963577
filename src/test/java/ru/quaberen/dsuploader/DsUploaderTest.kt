/*
 * DsUploader through the started app against a local HTTP server on 127.0.0.1, with the device
 * running the scheduled job or WorkManager's work; then the journal's and the runner's rules.
 */
package ru.quaberen.dsuploader

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.pm.ServiceInfo
import android.net.Uri

import androidx.work.testing.TestListenableWorkerBuilder

import com.sun.net.httpserver.HttpServer

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import ru.quaberen.control.stand.Device

import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

/**
 * Runs DsUploader against a real local HTTP server. Most tests go through Device.call, so a put's
 * job or work really runs and the server sees each request.
 */
@RunWith(RobolectricTestRunner::class)
class DsUploaderTest {
  /**
   * Robolectric keeps UploadStore's statics between tests in one JVM, so they are reset right
   * after boot.
   */
  private val device = Device().boot().also { restartProcess() }
  private val ctx = device.app
  /**
   * A 200_000-byte file whose pattern repeats every 251 bytes. Because of that, a slice taken at
   * the wrong offset would not match.
   */
  private val file = File(ctx.filesDir, "photo.jpg").apply { writeBytes(ByteArray(200_000) { (it % 251).toByte() }) }
  private val uri = Uri.fromFile(file).toString()
  private val bodies = mutableListOf<ByteArray>()
  private val types = mutableListOf<String?>()
  /**
   * The HTTP status the server answers with.
   */
  private var status = 201
  /**
   * Port 0 lets the system choose a free port, which url reads back. The handler records every
   * body and Content-Type, and checks the X-Key header.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      bodies += exchange.requestBody.readBytes()
      types += exchange.requestHeaders.getFirst("Content-Type")
      assertEquals("k", exchange.requestHeaders.getFirst("X-Key"))
      exchange.responseHeaders.add("ETag", "\"e1\"")
      // A length of -1 sends no response body. The ETag value keeps its quotes.
      exchange.sendResponseHeaders(status, -1)
      exchange.close()
    }
    start()
  }
  private val url = "http://127.0.0.1:${server.address.port}/u"

  @After
  fun stop() = server.stop(0)

  /** Drops the journal's memory as a new process would; the journal file stays. */
  private fun restartProcess() {
    // Setting loaded to false makes the next access read the journal file again. The entries and
    // waiters maps and both batch counters are emptied as well.
    ReflectionHelpers.setStaticField(UploadStore::class.java, "loaded", false)
    for (name in listOf("entries", "waiters")) ReflectionHelpers.getStaticField<MutableMap<*, *>>(UploadStore::class.java, name).clear()
    for (name in listOf("batchTotal", "batchDone")) ReflectionHelpers.setStaticField(UploadStore::class.java, name, 0)
  }

  /**
   * Builds the task map the way the JS bundle hands it over, with every number as a Double.
   * size_bytes is always the whole file, while offset and length pick the slice.
   */
  private fun task(id: String, offset: Int = 0, length: Int = 200_000, to: String = url) = mapOf(
    "task_id" to id, "url" to to, "headers" to mapOf("X-Key" to "k"), "local_uri" to uri, "mime" to "image/jpeg",
    "offset" to offset.toDouble(), "length" to length.toDouble(), "size_bytes" to 200_000.0,
  )

  /**
   * Waits for the promise to settle, running the scheduled job or work along the way.
   */
  private fun put(id: String, offset: Int = 0, length: Int = 200_000, to: String = url) = device.call("DsUploader", "put", task(id, offset, length, to))

  @Test
  fun putDeliversASliceThroughTheUserInitiatedJob() {
    // Offset 10 and length 150_000 send bytes 10 through 150_009. The uri#1 id ties the task to
    // this file.
    val promise = put("$uri#1", offset = 10, length = 150_000)
    assertEquals(mapOf("status" to 201, "etag" to "\"e1\"", "origin" to "new"), promise.value)
    assertArrayEquals(file.readBytes().copyOfRange(10, 150_010), bodies.single())
    // On this path no Content-Type reaches the server. The WorkManager path in the next test sends
    // image/jpeg.
    assertNull(types.single())
    assertTrue(device.jobs.values.single() is UploadJobService)
    val progress = device.host.events.filter { it.first == "onProgress" }.map { it.second }
    // The last progress event reports 150_000 for both sent and total, which is the slice length
    // and not the file size.
    assertEquals(mapOf("task_id" to "$uri#1", "sent" to 150_000.0, "total" to 150_000.0), progress.last())
    assertTrue(ctx.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(UploadNotifications.CHANNEL) != null)

    // The same id with different offset and length is answered from the journal. No second request
    // is made, so the journal is keyed by task id alone.
    assertEquals(mapOf("status" to 201, "etag" to "\"e1\"", "origin" to "journal"), put("$uri#1").value)
    assertEquals(1, bodies.size)
  }

  @Test
  fun putGoesToWorkManagerWhenTheJobIsRefused() {
    // The shadow scheduler refuses the job for "w", so the put falls back to WorkManager, which
    // runs through SystemJobService.
    shadowOf(ctx.getSystemService(JobScheduler::class.java)).failOnJob(UploadScheduler.jobIdOf("w"))
    assertEquals(mapOf("status" to 201, "etag" to "\"e1\"", "origin" to "new"), put("w").value)
    assertArrayEquals(file.readBytes(), bodies.single())
    assertEquals("image/jpeg", types.single())
    assertEquals("SystemJobService", device.jobs.values.single().javaClass.simpleName)

    // Builds a worker outside any scheduler, only to read its foreground notification and service
    // type.
    val info = TestListenableWorkerBuilder<UploadWorker>(ctx).build().foregroundInfo
    assertEquals(UploadNotifications.ID, info.notificationId)
    assertEquals(UploadNotifications.CHANNEL, info.notification.channelId)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, info.foregroundServiceType)
  }

  @Test
  fun aSecondPutForAQueuedTaskAttachesToIt() {
    // host.call does not run jobs, so "q" stays queued. The second put through Device.call runs
    // the job, and both promises settle from the one request.
    val first = device.host.call("DsUploader", "put", listOf(task("q")))
    val second = put("q")
    assertEquals("new", (first.value as Map<*, *>)["origin"])
    assertEquals("attached", (second.value as Map<*, *>)["origin"])
    assertEquals(1, bodies.size)

    // The job was refused, so WorkManager holds the task; a later put that attaches starts no job beside it.
    val scheduler = shadowOf(ctx.getSystemService(JobScheduler::class.java))
    // "r" is refused once so that WorkManager holds it. jobsToFail is then cleared, so a refusal
    // cannot be what keeps the attaching put from starting a job of its own.
    scheduler.failOnJob(UploadScheduler.jobIdOf("r"))
    val queued = device.host.call("DsUploader", "put", listOf(task("r")))
    ReflectionHelpers.getField<MutableSet<Int>>(scheduler, "jobsToFail").clear()
    assertEquals("attached", (put("r").value as Map<*, *>)["origin"])
    // The first put resolves as "new" once the attaching put's wait has run WorkManager's work.
    assertEquals("new", (queued.value as Map<*, *>)["origin"])
    assertFalse(UploadScheduler.jobIdOf("r") in device.jobs)
  }

  @Test
  fun putRejectsAMissingFileAndANetworkFailure() {
    // A put for a missing file fails with ERR_FILE_MISSING and leaves no active task.
    file.delete()
    assertEquals("ERR_FILE_MISSING", put("m").error?.code)
    assertEquals(emptyList<String>(), device.call("DsUploader", "active").value)

    file.writeBytes(ByteArray(10))
    // With the server stopped, the connection fails. The length of 10 matches the 10-byte file
    // written just above.
    server.stop(0)
    assertEquals("ERR_NETWORK", put("n", length = 10).error?.code)
    // The promise settles before the job's thread reports its finish.
    val job = shadowOf(device.jobs.values.single())
    // Waits at most 200 times 10 ms, which is two seconds, for the job to report its finish.
    repeat(200) { if (!job.isJobFinished) Thread.sleep(10) }
    // A network failure asks for the job to be rescheduled, and the task stays active.
    assertTrue(job.isRescheduleNeeded)
    assertEquals(listOf("n"), device.call("DsUploader", "active").value)
  }

  @Test
  fun sha256HashesAFile() {
    // Lower-case hex with two digits per byte.
    val hex = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
    assertEquals(hex, device.call("DsUploader", "sha256", uri).value)
    assertEquals(hex, device.call("DsUploader", "sha256", file.path).value)
    assertEquals("ERR_FILE_MISSING", device.call("DsUploader", "sha256", "$uri.none").error?.code)
  }

  @Test
  fun forgetDropsTheFilesTasksAndCancelsTheirJobs() {
    // host.call only schedules, so both tasks stay as pending jobs.
    device.host.call("DsUploader", "put", listOf(task("$uri#1")))
    device.host.call("DsUploader", "put", listOf(task("other")))
    assertEquals(listOf("$uri#1", "other"), device.call("DsUploader", "active").value)
    // Drops the task tied to this file's URI (uri#1), cancels its pending job, and leaves "other"
    // in place.
    device.call("DsUploader", "forget", uri)
    assertEquals(listOf("other"), device.call("DsUploader", "active").value)
    val scheduler = ctx.getSystemService(JobScheduler::class.java)!!
    assertNull(scheduler.getPendingJob(UploadScheduler.jobIdOf("$uri#1")))
    assertTrue(scheduler.getPendingJob(UploadScheduler.jobIdOf("other")) != null)
  }

  /**
   * A spec with an empty headers map, offset 0, 10 for the remaining two numbers, and an empty
   * string last.
   */
  private fun spec(id: String) = UploadSpec(id, url, emptyMap(), uri, 0, 10, 10, "")

  @Test
  fun journalDecidesCompletesAndKeepsResults() {
    val heard = mutableListOf<UploadOutcome>()
    // The first decide returns Start, and a second one for the same running id returns Attached.
    // Both listeners are registered.
    assertEquals(UploadStore.Decision.Start, UploadStore.decide(ctx, spec("j"), { heard += it }))
    assertEquals(UploadStore.Decision.Attached, UploadStore.decide(ctx, spec("j"), { heard += it }))
    // Network with keepQueued true reaches both listeners and returns true. The task stays active.
    assertTrue(UploadStore.complete(ctx, "j", UploadOutcome.Network("x"), keepQueued = true))
    assertEquals(2, heard.size)
    assertEquals(listOf("j"), UploadStore.active(ctx))

    // An HTTP error that nobody waits for is kept and given once.
    assertFalse(UploadStore.complete(ctx, "j", UploadOutcome.Http(500, null)))
    assertEquals(UploadStore.Decision.Ready(UploadOutcome.Http(500, null)), UploadStore.decide(ctx, spec("j"), {}))
    assertEquals(UploadStore.Decision.Start, UploadStore.decide(ctx, spec("j"), {}))
    // An HTTP error that a waiter receives is not kept.
    UploadStore.complete(ctx, "j", UploadOutcome.Http(404, null))
    assertEquals(UploadStore.Decision.Start, UploadStore.decide(ctx, spec("j"), {}))

    // A 200 with an ETag survives restartProcess because it is read back from the file. Unlike an
    // error, it is given every time.
    UploadStore.complete(ctx, "j", UploadOutcome.Http(200, "e"))
    restartProcess()
    assertEquals(UploadStore.Decision.Ready(UploadOutcome.Http(200, "e")), UploadStore.decide(ctx, spec("j"), {}))
    assertEquals(UploadStore.Decision.Ready(UploadOutcome.Http(200, "e")), UploadStore.decide(ctx, spec("j"), {}))
  }

  @Test
  fun journalPrunesOldResultsAndCountsTheBatch() {
    // The journal is written directly before any decide. restartProcess has reset loaded, so the
    // store reads this file.
    val journal = File(ctx.filesDir, "ds-uploader/journal.json").apply { parentFile!!.mkdirs() }
    // 8 days in ms: 8 × 24 × 60 × 60 × 1000 = 691_200_000.
    val old = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000
    journal.writeText(JSONObject().put("old", JSONObject().put("state", "done").put("status", 200).put("updated_at", old))
      .put("recent", JSONObject().put("state", "done").put("status", 200).put("updated_at", System.currentTimeMillis())).toString())
    // A done entry that is 8 days old is pruned and starts again, while a fresh one is still
    // Ready.
    assertTrue(UploadStore.decide(ctx, spec("old"), {}) is UploadStore.Decision.Start)
    assertTrue(UploadStore.decide(ctx, spec("recent"), {}) is UploadStore.Decision.Ready)

    // With "old" and "b" both started, the counters read photo 1 of 2.
    UploadStore.decide(ctx, spec("b"), {})
    assertEquals(1 to 2, UploadStore.progressText())
    // 32_768 of 131_072 bytes is a quarter, so the progress is 25. The title means "Sending photo
    // 1 of 2".
    val notification = UploadNotifications.build(ctx, 32_768, 131_072)
    assertEquals("Отправка фото 1 из 2", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(25, notification.extras.getInt(Notification.EXTRA_PROGRESS))
    UploadStore.complete(ctx, "old", UploadOutcome.Http(200, null))
    assertEquals(2 to 2, UploadStore.progressText())
    UploadStore.complete(ctx, "b", UploadOutcome.FileMissing)
    // Once "b" also ends, the pair reads 1 to 1.
    assertEquals(1 to 1, UploadStore.progressText())
  }

  @Test
  fun runnerStopsOnAShortFileAStopAndABadUrl() {
    // The stop answer is fixed for the whole run, and progress is ignored.
    val run = { s: UploadSpec, stop: Boolean -> UploadRunner.run(ctx, s, { stop }) { _, _ -> } }
    // Offset 300_000 lies past the 200_000-byte file. Offset 199_995 leaves only 5 of the 10 bytes
    // the spec asks for, and that short read also counts as FileMissing.
    assertEquals(UploadOutcome.FileMissing, run(spec("s").copy(offset = 300_000), false))
    assertEquals(UploadOutcome.FileMissing, run(spec("s").copy(offset = 199_995), false))
    // With stop true from the start, the run gives Cancelled.
    assertEquals(UploadOutcome.Cancelled, run(spec("s"), true))
    // A URL without a scheme gives a Network outcome.
    assertTrue(run(spec("s").copy(url = "nowhere"), false) is UploadOutcome.Network)
    // A non-file scheme gives FileMissing.
    assertEquals(UploadOutcome.FileMissing, run(spec("s").copy(localUri = "doc://x"), false))
  }
}
