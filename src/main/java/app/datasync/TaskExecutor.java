/*
 * Runs queued tasks one after another on a lazily started HandlerThread named "plot". enqueue adds
 * work under lock and signals the handler. Each handler message drains the queue inside one
 * database transaction, then commits and closes the database. enqueueDelayed posts a runnable that
 * enqueues the work later and records it in pending, so CancelTaskRunnable can remove it before it
 * fires.
 */
package app.datasync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.util.PlotUtil;

import app.database.DatabaseHelper;
import app.util.Absent;
import plot.core.TaskRunner;

import java.util.HashMap;
import java.util.LinkedList;

public class TaskExecutor implements TaskRunner {

    public final Context context;
    public final DatabaseHelper database;
    /**
     * Guarded by lock; the handler thread removes from the head while callers add to the tail.
     */
    public final LinkedList<QueuedTask> queue = new LinkedList<>();
    public final Object lock = new Object();
    /**
     * Volatile because the handler thread assigns it while caller threads read it in enqueue,
     * enqueueDelayed and post.
     */
    public volatile Handler handler;
    public HandlerThread handlerThread;
    /**
     * Maps a delayed task to the runnable that will enqueue it. It is written through post, on the
     * handler thread, and an entry is removed when the task runs or is cancelled.
     */
    public final HashMap<QueuedTask, Runnable> pending = new HashMap<>();

    /**
     * Creates the handler once its looper is ready, so handler stays null until the thread has
     * started.
     */
    public class QueueThread extends HandlerThread {
        public QueueThread() {
            super("plot");
        }

        @SuppressLint("HandlerLeak")
        @Override
        public void onLooperPrepared() {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    synchronized (lock) {
                        // An empty queue returns before the database is opened, so extra signals
                        // cost nothing.
                        if (queue.isEmpty()) {
                            return;
                        }
                    }

                    // Drains the queue inside one transaction, then commits and closes the database
                    try {
                        SQLiteDatabase db = database.getDatabase();

                        // A transaction is begun only if none is open, so one already open is
                        // reused rather than nested.
                        if (!database.sqliteDatabase.inTransaction()) {
                            database.sqliteDatabase.beginTransaction();
                        }

                        try {
                            while (true) {
                                QueuedTask work;
                                synchronized (lock) {
                                    if (queue.isEmpty()) {
                                        break;
                                    }
                                    // Each task is taken under lock but run outside it, so tasks
                                    // may enqueue more work without deadlock; that work is drained
                                    // in the same pass.
                                    work = queue.removeFirst();
                                }

                                if (work instanceof TaskEntryPoint) {
                                    ((TaskEntryPoint) work).getName();
                                } else {
                                    work.getClass().getName();
                                }

                                // Removing the pending entry means a later cancel of this task
                                // finds nothing and does not touch the handler.
                                pending.remove(work);
                                work.execute();
                            }
                        } finally {
                            // Reached even when a task throws. The commit and close then still
                            // run, and the tasks left in the queue wait for the next message.
                            synchronized (lock) {
                                if (db != null && db.isOpen()) {
                                    try {
                                        database.commitTransaction();
                                        SQLiteDatabase openDatabase = database.sqliteDatabase;
                                        if (openDatabase != null && openDatabase.isOpen()) {
                                            database.sqliteDatabase.close();
                                        }
                                    } catch (Exception e) {
                                        PlotUtil.logError(context, "BasicDatabaseThreadRunner", "Failed to close DB connection", e);
                                    }
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // Throwable is caught so that a failing task or database call does not
                        // kill the handler thread.
                        PlotUtil.logError(context, "BasicDatabaseThreadRunner", "Unhandled exception in onPostExecute", th);
                    }
                }
            };

            // Work enqueued while handler was still null had no signal sent, and this first
            // message drains it.
            handler.sendEmptyMessage(0);
        }
    }

    public TaskExecutor(DatabaseHelper database, Context context) {
        this.context = context;
        this.database = database;
    }

    /**
     * A null task throws NullPointerException before anything is queued.
     */
    public void enqueue(QueuedTask work) {
        if (work == null) { throw null; }

        synchronized (lock) {
            // The thread is created and started under lock, so concurrent first calls start only
            // one.
            if (handlerThread == null) {
                handlerThread = new QueueThread();
                handlerThread.start();
            }

            queue.add(work);
        }

        // When handler is still null, the message sent from onLooperPrepared will drain this work
        // instead.
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Before the handler exists the work is dropped and only a debug line is logged; nothing is
     * queued.
     */
    public void enqueueDelayed(final QueuedTask work, int millis) {
        if (work == null) { throw null; }

        if (handler != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        enqueue(work);
                    } catch (Exception e) {
                        PlotUtil.logError(context, "BasicDatabaseThreadRunner", "Failed to perform delayed operation", e);
                    }
                }
            };
            // The pending entry is posted to the handler thread, where pending is also read and
            // cleared.
            post(new Runnable() {
                @Override
                public void run() {
                    pending.put(work, runnable);
                }
            });

            // The runnable is posted after the pending write, so at equal times the handler runs
            // the write first.
            handler.postDelayed(runnable, millis);
        } else {
            PlotUtil.logDebug(context, Absent.INSTANCE, "BasicDatabaseThreadRunner", "Failed to schedule work: %s", work);
        }
    }

    /**
     * Runs the runnable on the handler thread and logs its exceptions instead of letting them
     * escape. Without a handler the runnable is skipped.
     */
    public final void post(final Runnable runnable) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        PlotUtil.logError(context, "BasicDatabaseThreadRunner", "Failed to perform operation", e);
                    }
                }
            });
        } else {
            PlotUtil.logDebug(context, Absent.INSTANCE, "BasicDatabaseThreadRunner", "Failed to run work");
        }
    }
}
