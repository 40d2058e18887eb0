package com.sellavex.hardtool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Runs a Task under a progress dialog and tells the listener when it ends. A running task is
 * handed to the next screen across a configuration change with retainTask and handleRetainedTask.
 * Cancelling the dialog cancels the task, and the listener reads that as a failure.
 */
public class AsyncTaskManager implements IProgressTracker, DialogInterface.OnCancelListener {

    public interface OnTaskCompleteListener {
        void onTaskComplete(Task task);
    }

    private final OnTaskCompleteListener mTaskCompleteListener;
    private final ProgressDialog mProgressDialog;
    private Task mAsyncTask;

    public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
        mTaskCompleteListener = taskCompleteListener;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(this);
    }

    public void setTitle(String title) {
        mProgressDialog.setTitle(title);
    }

    public void setIndeterminate(boolean indeterminate, int max) {
        mProgressDialog.setIndeterminate(indeterminate);
        mProgressDialog.setMax(max);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        mProgressDialog.setCanceledOnTouchOutside(cancel);
    }

    public void setupTask(Task asyncTask) {
        mAsyncTask = asyncTask;
        mAsyncTask.setProgressDialog(mProgressDialog);
        mAsyncTask.setProgressTracker(this);
        mProgressDialog.show();
        mAsyncTask.execute();
    }

    @Override
    public void onProgress(String message) {
        mProgressDialog.setMessage(message);
    }

    @Override
    public void onProgressValue(String message, int value) {
        onProgress(message);
        mProgressDialog.setProgress(value);
    }

    @Override
    public void onComplete() {
        mProgressDialog.dismiss();
        mTaskCompleteListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Progress already posted by the task must not reach this dialog any more.
        mAsyncTask.setProgressTracker(null);
        mAsyncTask.cancel(true);
        mTaskCompleteListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
    }

    public Object retainTask() {
        if (mAsyncTask != null) {
            mAsyncTask.setProgressTracker(null);
        }
        mProgressDialog.dismiss();
        return mAsyncTask;
    }

    public void handleRetainedTask(Object instance) {
        if (instance instanceof Task) {
            mAsyncTask = (Task) instance;
            mAsyncTask.setProgressDialog(mProgressDialog);
            mProgressDialog.show();
            mAsyncTask.setProgressTracker(this);
        }
    }
}
