/*
 * Stand-in for nanotasks' BackgroundWork, which no registry serves: work run off the main thread.
 */
package com.nanotasks;

public interface BackgroundWork<T> {
    T doInBackground() throws Exception;
}
