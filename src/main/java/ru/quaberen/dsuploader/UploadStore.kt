/*
 * Keeps one journal of upload tasks, in memory and on disk, and gives each caller a Decision when
 * it requests an upload. decide registers the caller's callback and either creates a queued entry
 * or reports a stored result. complete records the outcome, calls the registered callbacks and
 * advances batch progress. The scheduler and workers use active, spec, setJobId and forget to
 * find, resume and drop tasks. Every call except hasWaiters and progressText loads the journal
 * lazily through ensure, and all state sits behind one lock. Callbacks and batch counters are held
 * only in memory and are lost on restart.
 */
package ru.quaberen.dsuploader

import android.content.Context

import java.io.File

import org.json.JSONObject

/**
 * Persist-журнал заданий на загрузку — JSON `{taskId: запись}` в
 * filesDir/ds-uploader/journal.json. Состояния:
 *
 *  * `queued` — задание ждёт доставки, в записи хранится [UploadSpec];
 *  * `done` — результат известен: status/etag. Переживает рестарт процесса; записи `done`
 *    старше недели удаляются при загрузке журнала.
 *
 * Журнал перезаписывается целиком после каждого изменения.
 */
internal object UploadStore {

    /** Решение по журналу: результат уже известен, задание уже идёт или пора начинать. */
    sealed class Decision {
        /**
         * Ready carries a stored HTTP result, and Start means the caller created the entry and
         * must launch delivery.
         */
        data class Ready(val outcome: UploadOutcome.Http) : Decision()
        object Start : Decision()
        /**
         * A queued entry already existed, so the caller only waits for its callback.
         */
        object Attached : Decision()
    }

    /**
     * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
     */
    private const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
    /**
     * Guards the journal map, the waiters, the batch counters and the loaded flag.
     */
    private val lock = Any()
    private lateinit var file: File
    private var loaded = false
    private val entries = LinkedHashMap<String, JSONObject>()
    /** Прогресс батча: сколько из сколького уже закончено. */
    private var batchTotal = 0
    /**
     * decide raises batchTotal for each new task and complete raises batchDone. Both reset once no
     * queued entry remains.
     */
    private var batchDone = 0

    /** Ожидающие исхода по task_id — только в памяти процесса. */
    private val waiters = linkedMapOf<String, MutableList<(UploadOutcome) -> Unit>>()

    /**
     * Runs once per process. The file is read and pruned before loaded is set. A read or parse
     * failure is ignored, and loading continues with the entries read so far.
     */
    private fun ensure(ctx: Context) {
        if (loaded) return
        file = File(File(ctx.filesDir, "ds-uploader"), "journal.json").apply {
            parentFile?.mkdirs()
        }
        if (file.exists()) {
            try {
                val root = JSONObject(file.readText())
                for (key in root.keys()) entries[key] = root.getJSONObject(key)
            } catch (e: Exception) {
            }
        }
        prune()
        loaded = true
    }

    private fun prune() {
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        // Only done entries age out. An entry without updated_at reads as 0, so it is always older
        // than the cutoff.
        entries.entries.removeAll { (_, value) ->
            value.optString("state") == "done" &&
                value.optLong("updated_at") < cutoff
        }
    }

    private fun save() {
        val root = JSONObject()
        for ((k, v) in entries) root.put(k, v)
        // Writes to a temp file and renames it over the journal. If the rename fails, the old
        // journal is deleted and the rename is tried again.
        val tmp = File(file.parentFile, "journal.json.tmp")
        tmp.writeText(root.toString())
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    /** Задания в состоянии `queued`. */
    fun active(ctx: Context): List<String> = synchronized(lock) {
        ensure(ctx)
        entries.filterValues { it.optString("state") == "queued" }.keys.toList()
    }

    /**
     * Единая точка записи исхода. Возвращает, были ли подключённые waiters.
     * [keepQueued] — уведомить waiters, но не-HTTP исход не убирать из журнала
     * и не засчитывать в прогресс батча.
     */
    fun complete(
        ctx: Context,
        taskId: String,
        outcome: UploadOutcome,
        keepQueued: Boolean = false,
    ): Boolean {
        val waiting = synchronized(lock) {
            ensure(ctx)
            // Waiters are removed under the lock but called only after the lock is released.
            val ws = waiters.remove(taskId).orEmpty()
            when {
                // A 2xx result is always stored as done, so a later decide returns it as Ready.
                outcome is UploadOutcome.Http &&
                    outcome.status in 200..299
                    -> entries[taskId] = JSONObject().apply {
                    put("state", "done")
                    put("status", outcome.status)
                    put("etag", outcome.etag ?: JSONObject.NULL)
                    put("updated_at", System.currentTimeMillis())
                }
                // Ошибка без подключённых waiters сохраняется, чтобы её отдал следующий decide().
                outcome is UploadOutcome.Http && ws.isEmpty() -> entries[taskId] =
                    JSONObject().apply {
                        put("state", "done")
                        put("status", outcome.status)
                        put("etag", outcome.etag ?: JSONObject.NULL)
                        put("updated_at", System.currentTimeMillis())
                    }
                // With keepQueued, a non-HTTP outcome leaves the entry queued. Without keepQueued,
                // the entry is removed, as it is for an HTTP error that waiters receive directly.
                outcome !is UploadOutcome.Http && keepQueued -> {}
                else -> entries.remove(taskId)
            }
            if (!keepQueued) batchDone++
            if (entries.values.none { it.optString("state") == "queued" }) {
                batchTotal = 0
                batchDone = 0
            }
            save()
            ws
        }
        for (w in waiting) w(outcome)
        // The return value is true only when at least one callback received the outcome.
        return waiting.isNotEmpty()
    }

    fun decide(ctx: Context, spec: UploadSpec, waiter: (UploadOutcome) -> Unit): Decision =
        synchronized(lock) {
            ensure(ctx)
            val entry = entries[spec.taskId]
            // With no entry, the caller gets Start and a new queued entry. With a queued entry,
            // the caller gets Attached. In both cases the waiter is registered before returning.
            if (entry == null || entry.optString("state") != "done") {
                waiters.getOrPut(spec.taskId) { mutableListOf() }.add(waiter)
                if (entry?.optString("state") == "queued") return Decision.Attached
                entries[spec.taskId] = JSONObject().apply {
                    put("state", "queued")
                    put("spec", spec.toJson())
                    put("updated_at", System.currentTimeMillis())
                }
                batchTotal++
                save()
                return Decision.Start
            }
            // A done entry returns Ready without registering the waiter. A 2xx entry stays in the
            // journal until prune removes it.
            val status = entry.getInt("status")
            val etag = if (entry.isNull("etag")) null else entry.optString("etag")
            if (status !in 200..299) {
                // Ошибка отдаётся один раз; следующий decide() начнёт задание заново.
                entries.remove(spec.taskId)
                save()
            }
            Decision.Ready(UploadOutcome.Http(status, etag))
        }

    /**
     * Удаляет записи, чьи task_id начинаются с [prefix]; возвращает job_id ещё `queued`
     * заданий для отмены.
     */
    fun forget(ctx: Context, prefix: String): List<Pair<String, Int?>> = synchronized(lock) {
        ensure(ctx)
        val matching = entries.filterKeys { it.startsWith(prefix) }
        // Only queued entries report a job id, which is null when none was recorded. Matching done
        // entries are removed but not reported.
        val liveJobs = matching
            .filterValues { it.optString("state") == "queued" }
            .map { (taskId, entry) ->
                taskId to if (entry.has("job_id")) entry.getInt("job_id") else null
            }
        for (key in matching.keys) entries.remove(key)
        save()
        liveJobs
    }

    fun hasWaiters(taskId: String): Boolean =
        synchronized(lock) { !waiters[taskId].isNullOrEmpty() }

    /** Номер текущего задания в батче и размер батча. */
    fun progressText(): Pair<Int, Int> = synchronized(lock) {
        // Example: batchTotal 3 and batchDone 1 give (2, 3). With no batch the result is (1, 1),
        // and batchDone 3 of 3 is capped to (3, 3).
        val total = maxOf(batchTotal, 1)
        (batchDone + 1).coerceAtMost(total) to total
    }

    fun setJobId(ctx: Context, taskId: String, jobId: Int) {
        synchronized(lock) {
            ensure(ctx)
            // The job id is stored only when an entry exists for the task. The journal is saved
            // either way.
            entries[taskId]?.put("job_id", jobId)
            save()
        }
    }

    fun spec(ctx: Context, taskId: String): UploadSpec? = synchronized(lock) {
        ensure(ctx)
        val entry = entries[taskId] ?: return null
        // Returns null for missing or done entries, and also when a queued entry has no spec
        // object.
        if (entry.optString("state") != "queued") return null
        return entry.optJSONObject("spec")?.let { UploadSpec.fromJson(it) }
    }
}
