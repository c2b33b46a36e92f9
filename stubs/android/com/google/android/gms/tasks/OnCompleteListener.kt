// Stand-in for com.google.android.gms.tasks.OnCompleteListener: Play services are not served; only the members the app calls.
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
