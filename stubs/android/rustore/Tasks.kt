/*
 * Stand-in for the RuStore SDK's ru.rustore.sdk.core.tasks: a task holds a finished call's result
 * or failure and hands it to each listener added.
 */
package ru.rustore.sdk.core.tasks

interface OnSuccessListener<T> {
  fun onSuccess(result: T)
}

interface OnFailureListener {
  fun onFailure(throwable: Throwable)
}

class Task<T> internal constructor(private val result: Result<T>) {
  fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
    result.onSuccess { listener.onSuccess(it) }
    return this
  }

  fun addOnFailureListener(listener: OnFailureListener): Task<T> {
    result.onFailure { listener.onFailure(it) }
    return this
  }

  internal companion object {
    fun <T> of(call: () -> T): Task<T> = Task(runCatching(call))
  }
}
