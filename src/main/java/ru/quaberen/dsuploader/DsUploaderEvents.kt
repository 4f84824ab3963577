/*
 * Holds one process-wide progress callback, so upload code can report progress without holding a
 * reference to the module.
 */
package ru.quaberen.dsuploader

/**
 * Передаёт прогресс загрузок в JS: модуль подключает приёмник при создании
 * и отключает его при уничтожении; без приёмника события отбрасываются.
 */
object DsUploaderEvents {
  /**
   * Volatile, so a sink set or cleared on the JS thread is seen at once by upload threads.
   */
  @Volatile
  var sink: ((taskId: String, sent: Long, total: Long) -> Unit)? = null

  fun progress(taskId: String, sent: Long, total: Long) {
    sink?.invoke(taskId, sent, total)
  }
}
