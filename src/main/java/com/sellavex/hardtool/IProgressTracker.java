/*
 * Callbacks for reporting progress messages, numeric progress values and completion.
 */
package com.sellavex.hardtool;

public interface IProgressTracker {
	public void onProgressValue(String message, int value);

	public void onProgress(String message);

	public void onComplete();
}
