// Stand-in for Google Play services' Task, for work that has already succeeded: a success listener
// is called with the result at once.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Runs on the caller's thread before returning; Play services posts it to the main thread.
        listener.onSuccess(result);
        return this;
    }
}
