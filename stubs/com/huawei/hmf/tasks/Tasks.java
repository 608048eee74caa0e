// Stand-in for com.huawei.hmf.tasks.Tasks (Huawei HMS, not served by the Maven registry): only the members the
// project calls.
package com.huawei.hmf.tasks;

import java.util.concurrent.ExecutionException;

/**
 * await accepts only StandInTask, and any other Task fails the cast.
 */
public final class Tasks {

    private Tasks() {
    }

    /** Blocks until the task completes; a failed task throws its exception wrapped in an ExecutionException. */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        ((StandInTask<T>) task).awaitCompletion();
        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }

    public static <T> Task<T> fromResult(T result) {
        StandInTask<T> task = new StandInTask<>();
        task.complete(result);
        return task;
    }
}
