// Stand-in for the Play services tasks API: a finished task and the listeners the library implements.
package com.google.android.gms.tasks

class Task<T>(val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null
}

interface Continuation<T, R> {
    fun then(task: Task<T>): R
}

interface OnFailureListener {
    fun onFailure(exc: Exception)
}
