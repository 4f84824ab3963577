package ru.quaberen.dsuploader

/** Исход одной PUT-попытки. */
sealed class UploadOutcome {
    /** Ответ сервера: HTTP-статус и заголовок ETag. */
    data class Http(val status: Int, val etag: String?) : UploadOutcome()

    /** Сетевая ошибка ввода-вывода. */
    data class Network(val message: String) : UploadOutcome()

    /** Отправка остановлена по сигналу isStopped. */
    object Cancelled : UploadOutcome()

    /** Файл недоступен либо короче ожидаемого. */
    object FileMissing : UploadOutcome()
}
