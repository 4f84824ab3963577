/*
 * Runs upload tasks as JobScheduler jobs. onStartJob reads the task id, registers a per-job stop
 * flag and runs UploadExecution on a new thread, returning true so the job stays active until
 * jobFinished. onStopJob raises that flag, and the runner halts at its next buffer boundary. The
 * thread then drops the flag and reports the finish.
 */
package ru.quaberen.dsuploader

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Выполняет один слот отправки в фоновом потоке.
 */
class UploadJobService : JobService() {

    /**
     * Maps jobId to its stop flag. Both the system callback thread and the worker threads use it,
     * so every access is inside synchronized(stopped).
     */
    private val stopped = LinkedHashMap<Int, AtomicBoolean>()

    override fun onStartJob(params: JobParameters): Boolean {
        // Without a task id there is nothing to run, and returning false tells the system the job
        // is already finished.
        val taskId = params.extras.getString("task_id") ?: return false
        val cancelled = AtomicBoolean(false)
        synchronized(stopped) { stopped[params.jobId] = cancelled }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            setNotification(
                params, UploadNotifications.ID, UploadNotifications.build(this),
                JOB_END_NOTIFICATION_POLICY_REMOVE
            )
        }

        Thread {
            // Confined to the worker thread, so throttling needs no lock. Starting at 0 lets the
            // first progress callback update the notification.
            var lastNotifyAt = 0L
            val needRetry = UploadExecution.execute(
                applicationContext, taskId, { cancelled.get() }
            ) { sent, total ->
                val now = System.currentTimeMillis()
                // Фоновая notification обновляется не чаще раза в секунду.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    now - lastNotifyAt > 1000L
                ) {
                    lastNotifyAt = now
                    setNotification(
                        params,
                        UploadNotifications.ID,
                        UploadNotifications.build(this, sent, total),
                        JOB_END_NOTIFICATION_POLICY_REMOVE
                    )
                    // Reports the bytes sent so far as upload traffic, with 0 bytes downloaded.
                    updateTransferredNetworkBytes(params, 0, sent)
                }
            }
            synchronized(stopped) { stopped.remove(params.jobId) }
            // Asks for a retry only for a Network or Cancelled outcome that the system did not
            // cause. After onStopJob, its own true return already requests rescheduling.
            jobFinished(params, needRetry && !cancelled.get())
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // The flag may already be removed if the worker has finished, and then this does nothing.
        synchronized(stopped) { stopped[params.jobId]?.set(true) }
        return true
    }
}
