// Stand-in for Google Play services' Task, for work that has already succeeded:
// a(b_2) = addOnSuccessListener, which calls the listener with the result.
package com.google.android.gms.c;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> a(b_2<? super T> listener) {
        listener.a(result);
        return this;
    }
}
