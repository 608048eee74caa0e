package app.datasync;

import app.system.ServiceSettings;

public class RetryTask implements QueuedTask {
    public final NotificationServiceManager owner;
    public final Runnable task;

    public RetryTask(NotificationServiceManager owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void execute() {
        // Reschedules itself every five seconds and runs the task only while the service is enabled
        ((TaskExecutor)this.owner.taskRunner).enqueueDelayed(new RetryTask(this.owner, this.task), 5 * 1000);

        // A missing setting counts as disabled.
        if(((ServiceSettings)this.owner.settings).isServiceEnabled().orElse(false)) {
            this.task.run();
        }
    }
}
