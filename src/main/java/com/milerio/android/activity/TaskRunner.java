package com.milerio.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import res.AppStrings;

/**
 * This class allows executing tasks in an asynchronous way with optional progress dialog displayed to the user. The tasks are run in a single
 * worker-thread, one at a time.
 */
public class TaskRunner {

    /**
     * Listener callbacks pass through the shared TaskHandler. They arrive on the thread whose
     * Looper that handler was bound to, not on the worker thread.
     */
    public static interface TaskListener {
        public void onStarted(int id, Task task);

        public void onSuccess(int id, Task task);

        public void onError(int id, Task task, Throwable error);
    }

    /**
     * Wraps a plain Runnable as a Task that is never cancelable and whose abort() does nothing. A
     * null runnable makes run() a no-op.
     */
    public static class RunnableTask implements Task {
        public Runnable runnable;

        public RunnableTask(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public boolean isCancelable() {
            return false;
        }

        @Override
        public boolean abort() {
            return false;
        }

        @Override
        public void run() {
            if (this.runnable != null) {
                this.runnable.run();
            }
        }

    }

    /**
     * State of the single worker. thread is non-null only while a task runs. task and taskId stay
     * set after the run until deliverResult() reports them, and error keeps the outcome of the
     * last run.
     */
    public class TaskThread implements Runnable {
        public Task task;
        public int taskId;

        public Thread thread;
        public Throwable error;

        public boolean isRunning() {
            return this.thread != null;
        }

        /**
         * Refuses to start while a previous task is still running. task and taskId are written
         * before start(), so the new thread sees them.
         */
        public boolean start2(int id, Task task) {
            if (this.thread != null) {
                return false;
            }

            this.task = task;
            this.taskId = id;
            this.thread = new Thread(this, "Task executor");
            this.thread.start();

            return true;
        }

        @Override
        public void run() {
            this.error = null;
            // Every Throwable, Errors included, is caught so completion is always reported. The
            // error is kept for deliverResult().
            try {
                this.task.run();
            } catch (Throwable error) {
                this.error = error;
            }
            // Cleared before completion is reported, so isRunning() is already false when
            // deliverResult() runs. A new task may be started once the lock is released.
            synchronized (TaskRunner.this) {
                this.thread = null;

                // Complete task
                completeTask(TaskRunner.this);
            }
        }

    }

    /**
     * The handler is static, so every TaskRunner shares one listener. setListener() on any runner
     * replaces it for all.
     */
    public static TaskRunner instance;
    public final static TaskHandler handler = new TaskHandler();

    public final TaskThread thread;

    public TaskRunner() {
        this.thread = new TaskThread();
    }

    /**
     * Returns a shared TaskRunner instance.
     * <p>
     * This instance is lazily constructed and always valid for the application life-time.
     */
    public static TaskRunner getInstance() {
        if (instance == null) {
            instance = new TaskRunner();
        }
        return instance;
    }

    /**
     * This method allows executing any runnable asynchronously on a worker thread.
     * 
     * @param id Identifier for this task (if this method returns true)
     * @param runnable Runnable to be run on a worker thread
     * @return True if the execution was initiated successfully. False if not (if another task is running).
     */
    public boolean executeRunnable(int id, Runnable runnable) {
        return runnable != null && executeTask(id, new RunnableTask(runnable));
    }

    /**
     * This method allows executing any {@link Task} asynchronously on a worker thread.
     * 
     * @param id Identifier for this task (if this method returns true)
     * @param task Any Task object
     * @return True if the execution was initiated successfully. False if not (if another task is running).
     */
    public synchronized boolean executeTask(int id, Task task) {
        if (this.thread.isRunning()) {
            return false;
        }

        // Task started message, posted before the worker starts so that it cannot arrive after
        // the result. Only this thread starts workers, so start2() succeeds after the check above.
        handler.onSuccess(id, task);

        return this.thread.start2(id, task);
    }

    /**
     * Reports the last finished task at most once. It reports only when a listener is set and the
     * task was not yet delivered, and clearing task prevents a second report. With no listener the
     * result waits until setListener() is called. A null error reaches the listener as onError
     * with the task and a null Throwable.
     */
    public final synchronized void deliverResult() {
        if (handler.hasListener() && this.thread.task != null) {
            handler.onError(this.thread.taskId, this.thread.task, this.thread.error);
            this.thread.task = null;
        }
    }

    /**
     * Clears any listener for this task.
     * 
     * @see TaskRunner#setListener(TaskListener)
     */
    public void clearListener() {
        handler.setListener(null);
    }

    /**
     * Sets a listener for this task.<br>
     * This method allows changing the TaskListener even if a task is currently being executed.
     * 
     * @param listener TaskListener or null, if the listener should be deleted.
     */
    public synchronized void setListener(TaskListener listener) {
        handler.setListener(listener);
        // Read under the lock, so the worker cannot finish between the two calls.
        Task task = this.thread.task;
        // A listener set while the task runs gets onStarted. One set after the task finished gets
        // the stored result through deliverResult().
        if (this.thread.isRunning()) {
            handler.onStarted(this.thread.taskId, task);
        } else {
            deliverResult();
        }
    }

    /**
     * Runs on the worker thread. deliverResult() only posts messages, so listener code still runs
     * on the handler's thread.
     */
    public static void completeTask(TaskRunner context) {
        context.deliverResult();
    }

    /**
     * Cancels a {@link Task} by calling its {@link Task#abort()} method.
     */
    private static void cancelTask(final Task task, DialogInterface dialog, int whichButton) {
        // Runs from the dialog button on the UI thread. The result of abort() is ignored, and the
        // dialog stays open.
        task.abort();
    }

    /**
     * Shows a Progress Dialog for a task. The dialog gets a cancel button if {@link Task#isCancelable()} returns true.
     * 
     * @param context Activity context for displaying the Progress Dialog
     * @param title Progress Dialog title
     * @param message Progress Dialog message
     * @param task Task whose cancelability decides on the cancel button
     * @return Progress Dialog launched
     */
    public static ProgressDialog showProgressDialog(Context context, String title, String message, final Task task) {
        // The back key and outside touches cannot close this dialog. The caller must dismiss the
        // returned dialog, and the negative button exists only for cancelable tasks.
        ProgressDialog progress = new ProgressDialog(context);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setTitle(title);
        progress.setMessage(message);

        if (task.isCancelable()) {
            progress.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(AppStrings.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelTask(task, dialog, which);
                }
            });
        }

        progress.show();

        return progress;
    }

    /**
     * A task that is run on the worker thread.
     */
    public static interface Task extends Runnable {

        /**
         * If this method returns true, the Progress Dialog displayed (if any) is cancelable by the user. If the user cancels during the
         * execution of the task, the {@link Task#abort()} method is called.<br>
         * <br>
         * If this method returns false, the progress dialog cannot be canceled.
         * 
         * @return True, if cancelable. False, if not.
         * @see Task#abort()
         */
        public boolean isCancelable();

        /**
         * This method is called on the UI thread when the user cancels a running task. This allows stopping the background process gracefully.
         * <p>
         * In general, this method implementation should just set a cancel flag or call some cancel() method on an object being accessed in the
         * method {@link Task#run()}.
         */
        public boolean abort();
    }
}
