/*
 * Runs one upload slot: loads the task's spec, streams it through UploadRunner while forwarding
 * progress to both the caller and DsUploaderEvents, then records the outcome in UploadStore.
 */
package ru.quaberen.dsuploader

import android.content.Context

/**
 * Выполняет один слот отправки. Возвращает true, когда задачу нужно повторить
 * (обрыв сети или остановка), иначе false.
 */
object UploadExecution {

    fun execute(
        ctx: Context,
        taskId: String,
        isStopped: () -> Boolean,
        progress: (sent: Long, total: Long) -> Unit
    ): Boolean {
        val spec = UploadStore.spec(ctx, taskId) ?: return false
        val outcome = UploadRunner.run(ctx, spec, isStopped) { sent, total ->
            progress(sent, total)
            DsUploaderEvents.progress(taskId, sent, total)
        }
        // Http and FileMissing outcomes are final and return false, while Network and Cancelled
        // are stored with the extra true flag and return true.
        if (outcome !is UploadOutcome.Network && outcome !is UploadOutcome.Cancelled) {
            UploadStore.complete(ctx, taskId, outcome)
            return false
        }
        UploadStore.complete(ctx, taskId, outcome, true)
        return true
    }
}
