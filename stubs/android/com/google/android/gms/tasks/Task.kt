// Stand-in for com.google.android.gms.tasks.Task: Play services are not served; only the members the app calls.
package com.google.android.gms.tasks

/** A finished task: it succeeded with [value] unless [exception] is set. */
class Task<TResult> internal constructor(private val value: TResult?, val exception: Exception?) {
    val isSuccessful get() = exception == null

    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() = if (exception != null) throw RuntimeException(exception) else value as TResult

    /** The task is already finished, so [listener] is called at once. */
    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }
}
