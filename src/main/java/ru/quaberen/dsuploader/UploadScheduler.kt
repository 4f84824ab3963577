/*
 * Routes an upload to one of two delivery paths and manages both by task id. schedule tries a
 * user-initiated JobScheduler job on API 34 and above, and falls back to a unique, expedited
 * WorkManager request for UploadWorker. ensure schedules again only when neither a job nor work
 * is pending for the task, and cancel removes both paths. Each path passes only the task_id, so
 * the job service or worker reads the full UploadSpec back from UploadStore. Once a job is
 * accepted, its id is recorded in UploadStore, where forget can later return it for cancellation.
 */
package ru.quaberen.dsuploader

import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.PersistableBundle

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.concurrent.TimeUnit

/**
 * Выбирает путь доставки:
 *
 *  * на API 34+ → user-initiated Job через [JobScheduler];
 *  * на API < 34 или если Job не принят → expedited [UploadWorker] через WorkManager.
 */
internal object UploadScheduler {

    /**
     * Tag added to every WorkManager request built here, so all upload work can be found by one
     * tag.
     */
    private const val TAG = "ds-uploader"

    /** Стабильный id задания по task_id. */
    fun jobIdOf(taskId: String): Int = (taskId.hashCode() and 0x3FFFFFFF) or 0x40000000

    /** Планирует доставку [spec]: сначала user-initiated Job, иначе unique work. */
    fun schedule(ctx: Context, spec: UploadSpec, replace: Boolean = true) {
        // Below API 34 the job path is never attempted. When the job is accepted, no WorkManager
        // request is enqueued, so each call delivers through one path only.
        val delivered = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            scheduleUserInitiated(ctx, spec)
        if (delivered) return
        // Retries start at 30 seconds and grow exponentially. If the expedited quota is used up,
        // the request runs as ordinary work instead of being rejected.
        val request = OneTimeWorkRequestBuilder<UploadWorker>()
            .setInputData(workDataOf("task_id" to spec.taskId))
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(TAG)
            .build()
        // The unique name keys the request by task id. REPLACE cancels an existing request for the
        // task and starts this one, while KEEP leaves a queued or running one untouched.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            workName(spec.taskId),
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /** Если на API 34+ задание не ждёт ни в JobScheduler, ни в WorkManager, планирует доставку
     *  заново без замены уже поставленной работы. */
    fun ensure(ctx: Context, spec: UploadSpec) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val scheduler = ctx.getSystemService(JobScheduler::class.java)
            // A pending job means the job path still owns the task, so nothing is enqueued.
            if (scheduler?.getPendingJob(jobIdOf(spec.taskId)) != null) return
            // Queued or running work owns the task too, so no job is started beside it.
            val infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(workName(spec.taskId)).get()
            if (infos.any { !it.state.isFinished }) return
        }
        // replace = false keeps any WorkManager request already queued for the task, so calling
        // ensure repeatedly never restarts a running upload.
        schedule(ctx, spec, replace = false)
    }

    /** Снимает оба пути доставки. */
    fun cancel(ctx: Context, taskId: String, jobId: Int?) {
        // The unique work is cancelled by name even when the task went through the job path; the
        // job is cancelled only when a job id is known.
        WorkManager.getInstance(ctx).cancelUniqueWork(workName(taskId))
        if (jobId != null) {
            ctx.getSystemService(JobScheduler::class.java)?.cancel(jobId)
        }
    }

    private fun workName(taskId: String) = "ds-upload:$taskId"

    @TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun scheduleUserInitiated(ctx: Context, spec: UploadSpec): Boolean {
        // Guard for direct calls; schedule already checks the API level before calling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
        val scheduler = ctx.getSystemService(JobScheduler::class.java) ?: return false
        // Same derivation as jobIdOf: the hash keeps its low 30 bits and bit 30 is set, so ids
        // fall in 0x40000000..0x7FFFFFFF. For example, a hash of -1 gives 0x7FFFFFFF.
        val jobId = jobIdOf(spec.taskId)
        val extras = PersistableBundle().apply { putString("task_id", spec.taskId) }
        return try {
            // The network estimate is spec.length bytes to upload and 1024 bytes to download. The
            // job is not persisted, so it does not survive a reboot.
            val info = JobInfo.Builder(jobId, ComponentName(ctx, UploadJobService::class.java))
                .setUserInitiated(true)
                .setRequiredNetwork(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        .build()
                )
                .setEstimatedNetworkBytes(spec.length, 1024)
                .setPersisted(false)
                .setExtras(extras)
                .build()
            // Only RESULT_SUCCESS counts as accepted. Only then is the job id written to the
            // journal entry.
            val accepted = scheduler.schedule(info) == JobScheduler.RESULT_SUCCESS
            if (accepted) UploadStore.setJobId(ctx, spec.taskId, jobId)
            accepted
        } catch (e: Exception) {
            // Any exception while building or scheduling the job returns false, which sends
            // schedule down the WorkManager path.
            false
        }
    }
}
