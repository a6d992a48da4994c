/*
 * Contract for a named task that can be executed and given a TaskStatus.
 */
package com.welnevo;

public interface TaskHandle {
    void execute();

    void setStatus(TaskStatus taskStatus);

    String getName();
}
