/*
 * Single-method callback with no arguments or result, run to carry out a task.
 */
package com.rsa.mfasecuridlib.internal;

public interface TaskCallback {
    void execute();
}
