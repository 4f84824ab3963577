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

import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.k_2
import androidx.work.v_2

class UploadWorker(
    ctx: Context,
    params: WorkerParameters,
) : Worker(ctx, params) {

    override fun doWork(): v_2.a_2 {
        // Without a task id nothing is executed.
        val taskId = inputData.d(KEY_TASK) ?: return v_2.a_2.a()
        // true означает, что загрузку нужно повторить
        val ok = UploadExecution.execute(
            applicationContext,
            taskId,
            { this.isStopped },
            { _: Long, _: Long -> },
        )
        return if (ok) v_2.a_2.c() else v_2.a_2.d()
    }

    override fun getForegroundInfo(): k_2 {
        val n: Notification = UploadNotifications.build(applicationContext)
        // The data-sync foreground service type is passed only on Android Q and later; both
        // branches use the same notification id.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            k_2(
                1970302052,
                n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            k_2(1970302052, n)
        }
    }

    companion object {
        const val KEY_TASK = "task_id"
    }
}
