/*
 * Base background task for the AsyncTaskManager. doInBackground works off the main thread and
 * reports either text alone or text plus a numeric step through publishProgress, and
 * onProgressUpdate passes this on the main thread to an attached IProgressTracker. A tracker can
 * be detached and reattached, and one attached after completion is told at once, so progress
 * survives activity recreation. The default work just counts down ten one-second steps.
 */
package com.sellavex.hardtool;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;

import su.bukin.spploader.R;

public class Task extends AsyncTask<Void, String, Boolean> {
	
	private String mProgressMessage;
	private String mProgressValue;
	private ProgressDialog mDialog;
	private IProgressTracker mProgressTracker;
	private Boolean mResult;
	protected final Resources mResources;
	
	public Task(Resources resources)
	{
		mResources = resources;
		mProgressMessage = mResources.getString(R.string.task_starting);
	}
	
	/**
	 * Unboxes mResult, so it may be called only after onPostExecute has stored a result. Before
	 * that it throws NullPointerException.
	 */
	public boolean getResult()
	{
		return mResult;
	}
	
	public void setProgressDialog(ProgressDialog mDialog)
	{
		this.mDialog = mDialog;
	}
	
	protected void setIndeterminate(boolean indeterminate, int max) {
		mDialog.setIndeterminate(indeterminate);
		mDialog.setMax(max);
	}
	
	protected void setIndeterminate(boolean indeterminate) {
		mDialog.setIndeterminate(indeterminate);
	}
	
	public void setProgressTracker(IProgressTracker progressTracker)
	{
		mProgressTracker = progressTracker;
		
		if (mProgressTracker != null)
		{
			mProgressTracker.onProgress(mProgressMessage);
			// A task that finished while no tracker was attached reports completion as soon as a
			// tracker is attached.
			if (mResult != null)
				mProgressTracker.onComplete();
		}
	}
	
	@Override
	protected void onCancelled()
	{
		mProgressTracker = null;
	}
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
		int count = 10;
		
		while (count > 0)
		{
			if (isCancelled())
				return false;
			
			try
			{
				publishProgress(mResources.getString(R.string.task_working, count));
				Thread.sleep(1000);
				--count;
			} catch (InterruptedException ie)
			{
				ie.printStackTrace();
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		this.mResult = result;
		if (null != mProgressTracker)
			mProgressTracker.onComplete();
		mProgressTracker = null;
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		mProgressMessage = values[0];
		if (values.length > 1)
		{
			mProgressValue = values[1];
		} else
		{
			mProgressValue = "0";
		}
		if (null != mProgressTracker)
		{
			if (mDialog.isIndeterminate())
			{
				mProgressTracker.onProgress(mProgressMessage);
			} else
			{
				// In determinate mode the second progress value must be a decimal integer, so "12"
				// moves the bar to 12. An update with one value sends 0.
				mProgressTracker.onProgressValue(mProgressMessage, Integer.parseInt(mProgressValue));
			}
		}
	}
}
