/*
 * Turns listener callbacks into messages on this handler and replays them to the current listener
 * in handleMessage. A message's what gives the kind (0 success, 1 started, 2 error), arg1 the task
 * id and obj the payload. Messages handled while no listener is set are dropped.
 */
package com.milerio.android.activity;

import android.os.Handler;
import android.os.Message;

public class TaskHandler extends Handler implements TaskRunner.TaskListener {

    public TaskRunner.TaskListener listener;

    public boolean hasListener() {
        return this.listener != null;
    }

    public void setListener(TaskRunner.TaskListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // The field is read once, so a concurrent setListener(null) cannot clear it between the
        // null check and the call.
        TaskRunner.TaskListener listener = this.listener;
        if (listener != null) {
            int id = msg.arg1;
            switch (msg.what) {
            case 0:
                listener.onSuccess(id, (TaskRunner.Task) msg.obj);
                break;

            case 1:
                listener.onStarted(id, (TaskRunner.Task) msg.obj);
                break;

            case 2:
                // An error message carries either the task or the throwable, never both, so the
                // type of obj tells which argument was given.
                if (msg.obj instanceof TaskRunner.Task) {
                    listener.onError(id, (TaskRunner.Task) msg.obj, null);
                } else {
                    listener.onError(id, null, (Throwable) msg.obj);
                }
                break;
            }
        }
    }

    @Override
    public void onSuccess(int id, TaskRunner.Task task) {
        super.obtainMessage(0, id, 0, task).sendToTarget();
    }

    @Override
    public void onError(int id, TaskRunner.Task task, Throwable error) {
        // For example, onError(3, t, null) posts what 2, arg1 3 and obj t, which comes back as
        // onError(3, t, null).
        super.obtainMessage(2, id, 0, error == null ? task : error).sendToTarget();
    }

    @Override
    public void onStarted(int id, TaskRunner.Task task) {
        super.obtainMessage(1, id, 0, task).sendToTarget();
    }
}
