/*
 * Stand-in for nanotasks' Completion, which no registry serves: told on the main thread how the
 * background work ended.
 */
package com.nanotasks;

import android.content.Context;

public interface Completion<T> {
    void onSuccess(Context context, T result);

    void onError(Context context, Exception e);
}
