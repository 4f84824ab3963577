/*
 * Exposes the uploader to JS as the DsUploader module. put first checks that the file can be
 * opened, then acts on UploadStore.decide. A stored outcome resolves at once with origin
 * "journal". Attached sets origin to "attached" and calls UploadScheduler.ensure. Start calls
 * UploadScheduler.schedule. In the last two cases the promise is settled later by the waiter when
 * the outcome arrives. Progress reaches JS as onProgress events through DsUploaderEvents. The
 * sha256, forget and active functions are thin wrappers over FileSource and UploadStore.
 */
package ru.quaberen.dsuploader

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.FileNotFoundException

class DsUploaderModule : Module() {

  /**
   * Evaluated on every access rather than cached, so it throws IllegalStateException whenever the
   * React context is gone.
   */
  private val ctx: Context get() = appContext.reactContext?.applicationContext
    ?: throw IllegalStateException("Нет контекста приложения")

  override fun definition() = ModuleDefinition {
    Name("DsUploader")
    Events("onProgress")

    OnCreate {
      DsUploaderEvents.sink = { taskId, sent, total ->
        sendEvent("onProgress", mapOf("task_id" to taskId, "sent" to sent.toDouble(), "total" to total.toDouble()))
      }
      UploadNotifications.ensureChannel(ctx)
    }
    OnDestroy { DsUploaderEvents.sink = null }

    AsyncFunction("put") { t: UploadTaskRecord, promise: Promise ->
      val spec = UploadSpec(
        taskId = t.task_id,
        url = t.url,
        headers = t.headers,
        localUri = t.local_uri,
        offset = t.offset.toLong(),
        length = t.length.toLong(),
        sizeBytes = t.size_bytes.toLong(),
        mime = t.mime,
      )
      // Read once into a local so the getter is not evaluated again, and cannot throw, partway
      // through put.
      val ctx = ctx
      // The file is probed before any store decision, so a missing file rejects with
      // ERR_FILE_MISSING and UploadStore is not touched.
      if (!FileSource.exists(ctx, spec.localUri)) {
        promise.reject(FileMissingException())
        return@AsyncFunction
      }
      // A captured var that the waiter reads when it is invoked. Both sides hold spec's lock, and put
      // holds it from decide until "attached" is set, so an upload that is already running and ends
      // on its own thread right after decide still reports "attached".
      var origin = "new"
      val waiter: (UploadOutcome) -> Unit = { out ->
        when (out) {
          is UploadOutcome.Http -> promise.resolve(
            mapOf("status" to out.status, "etag" to out.etag, "origin" to synchronized(spec) { origin }))
          is UploadOutcome.FileMissing -> promise.reject(FileMissingException())
          is UploadOutcome.Cancelled -> promise.reject(CancelledException())
          is UploadOutcome.Network -> promise.reject(NetworkException(out.message))
        }
      }
      when (val d = synchronized(spec) {
        UploadStore.decide(ctx, spec, waiter).also { if (it is UploadStore.Decision.Attached) origin = "attached" }
      }) {
        is UploadStore.Decision.Ready ->
          promise.resolve(mapOf("status" to d.outcome.status, "etag" to d.outcome.etag, "origin" to "journal"))
        is UploadStore.Decision.Attached -> UploadScheduler.ensure(ctx, spec)
        is UploadStore.Decision.Start -> UploadScheduler.schedule(ctx, spec)
      }
    }

    // FileNotFoundException covers an unknown scheme, a null content stream or a missing path, and
    // becomes ERR_FILE_MISSING. Other read errors propagate unchanged.
    AsyncFunction("sha256") { uri: String ->
      try {
        FileSource.sha256(ctx, uri)
      } catch (e: FileNotFoundException) {
        throw FileMissingException()
      }
    }

    AsyncFunction("forget") { localUri: String ->
      val ctx = ctx
      // Every task-id and job-id pair that UploadStore.forget returns for this URI is passed to
      // UploadScheduler.cancel.
      for ((taskId, jobId) in UploadStore.forget(ctx, localUri)) {
        UploadScheduler.cancel(ctx, taskId, jobId)
      }
    }

    AsyncFunction("active") { UploadStore.active(ctx) }
  }
}
