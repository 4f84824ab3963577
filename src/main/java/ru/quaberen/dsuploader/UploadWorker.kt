/*
 * Runs one upload as a WorkManager worker: the task id from input data goes to
 * UploadExecution.execute with a check of isStopped, and the boolean it returns selects the
 * result.
 */
package ru.quaberen.dsuploader

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters

class UploadWorker(
    ctx: Context,
    params: WorkerParameters,
) : Worker(ctx, params) {

    override fun doWork(): Result {
        // Without a task id nothing is executed.
        val taskId = inputData.getString(KEY_TASK) ?: return Result.failure()
        // true означает, что загрузку нужно повторить
        val needRetry = UploadExecution.execute(
            applicationContext,
            taskId,
            { this.isStopped },
            { _: Long, _: Long -> },
        )
        return if (needRetry) Result.retry() else Result.success()
    }

    override fun getForegroundInfo(): ForegroundInfo {
        val n: Notification = UploadNotifications.build(applicationContext)
        // The data-sync foreground service type is passed only on Android Q and later; both
        // branches use the same notification id.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                UploadNotifications.ID,
                n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(UploadNotifications.ID, n)
        }
    }

    companion object {
        const val KEY_TASK = "task_id"
    }
}
