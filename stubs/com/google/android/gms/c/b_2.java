// Stand-in for Google Play services' tasks OnSuccessListener: a(T) = onSuccess.
package com.google.android.gms.c;

public interface b_2<T> {
    void a(T result);
}
