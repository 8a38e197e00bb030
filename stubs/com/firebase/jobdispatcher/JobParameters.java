/*
 * Stand-in for Firebase JobDispatcher's JobParameters, which no registry serves: the job being run.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
