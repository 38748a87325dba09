/*
 * A retained headless fragment, one per fragment manager under a fixed tag, that notifies
 * listeners of pauses and resumes. A notification fires only when the time since the opposite
 * event exceeds fireInterval, 1000 ms by default. Foreground listeners are called inline from
 * onPause and onResume. Background listeners run together in a single task on
 * TaskExecutor.INSTANCE. pauseTime and fireInterval are written to the saved state, so after
 * recreation a resume is measured against the saved pause.
 */
package app.dialog;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.zensavan.utilities.single.TaskExecutor;

import java.util.ArrayList;

public class ResumeChecker extends Fragment {

	/**
	 * With pauseTime starting at 0, the first onResume sees a difference far above fireInterval,
	 * so it always fires.
	 */
	private long pauseTime = 0;
	private long resumeTime = 0;
	private long fireInterval = 1000;
	private ArrayList<IntervalListener> listeners = null;
	private ArrayList<IntervalListener> backgroundListeners = null;

	public interface IntervalListener {
		void onResumed();
		void onPaused();
	}

	public static ResumeChecker obtain(FragmentManager fragmentManager) {
		Fragment fragment = fragmentManager.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new ResumeChecker();
			fragmentManager.beginTransaction().add(fragment, TAG).commit();
		}
		return (ResumeChecker) fragment;
	}

	private static final String TAG = "com.zensavan.utilities.fragments.FragmentResumeChecker";

	public void addListener(IntervalListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<IntervalListener>();
		}
		// Duplicates are detected with contains, so registering an equal listener twice has no
		// effect.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps both listener lists across configuration changes.
		setRetainInstance(true);
		if (savedInstanceState != null) {
			pauseTime = savedInstanceState.getLong("pause_time");
			fireInterval = savedInstanceState.getLong("fire_interval");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseTime = System.currentTimeMillis();
		// For example, a resume at t=10000 followed by a pause at t=10500 gives a difference of
		// 500, which is not above 1000, so no onPaused is sent.
		long diff = pauseTime - resumeTime;
		if (diff > fireInterval) {
			if (listeners != null) {
				for (IntervalListener listener : listeners) {
					listener.onPaused();
				}
			}
			if (backgroundListeners != null) {
				// The task iterates the same backgroundListeners list on the executor's thread.
				TaskExecutor.INSTANCE.execute(new Runnable() {
					@Override
					public void run() {
						for (IntervalListener listener : backgroundListeners) {
							listener.onPaused();
						}
					}
				});

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeTime = System.currentTimeMillis();
		long diff = resumeTime - pauseTime;
		if (diff > fireInterval) {
			if (listeners != null) {
				for (IntervalListener listener : listeners) {
					listener.onResumed();
				}
			}
			if (backgroundListeners != null) {
				TaskExecutor.INSTANCE.execute(new Runnable() {
					@Override
					public void run() {
						for (IntervalListener listener : backgroundListeners) {
							listener.onResumed();
						}
					}
				});

			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("fire_interval", fireInterval);
		outState.putLong("pause_time", pauseTime);
	}

	public void addBackgroundListener(IntervalListener listener) {
		if (backgroundListeners == null) {
			backgroundListeners = new ArrayList<IntervalListener>();
		}
		if (!backgroundListeners.contains(listener)) {
			backgroundListeners.add(listener);
		}
	}
}
