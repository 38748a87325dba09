/*
 * Saves a value through its parent segment's Store on a timer while the segment is started, and
 * once more on pause. startSaving takes a baseline save unless enableSave was called, then
 * schedules run every intervalMs on TaskExecutor. Each tick saves only when the loaded value is
 * non-null and differs from the last saved one. onPause sets stopped, which ends the timer loop
 * for good.
 */
package app.segment;

import com.zensavan.utilities.single.TaskExecutor;

/**
 * Helper segment, help save data by interval
 */
public class DynamicSaveSegment extends Segment implements Runnable {

	public interface Store {
		Object save(String key);
		Object load(String key);
		void remove(String key);
	}

	private Store store;
	private Object lastValue;
	private int intervalMs = 1000;
	private String key;
	private boolean running;
	private boolean stopped;
	private boolean initialized;

	public <T extends Segment & Store> DynamicSaveSegment(T segment, String cacheKey) {
		store = segment;
		key = cacheKey;

		// Being added as a child is how the start, stop and pause callbacks reach this segment.
		segment.addChildSegment(this, "SegmentDynamicSaveFlow" + cacheKey, 0);
	}

	private void saveIfChanged(boolean paused) {
		if (running || paused) {
			Object current = store.load(key);
			if (current != null && !current.equals(lastValue)) {

				// Nothing is removed on the very first save when there was no baseline and
				// enableSave was not called.
				if (lastValue != null || initialized)
					store.remove(key);

				lastValue = store.save(key);
			}
		}
	}

	@Override
	public void onPause() {
		stopped = true;
		saveIfChanged(true);

		super.onPause();
	}

	public void setIntervalMs(int intervalMs) {
		this.intervalMs = intervalMs;
	}

	public void enableSave() {
		initialized = true;
	}

	@Override
	public void onStop() {
		saveIfChanged(false);
		running = false;

		super.onStop();
	}

	public void startSaving() {
		if (!initialized) {
			lastValue = store.save(key);
		}
		TaskExecutor.INSTANCE.postDelayed(this, intervalMs);
	}

	@Override
	public void onStart() {
		super.onStart();
		running = true;
	}

	@Override
	public void run() {
		if (!stopped) {
			saveIfChanged(false);
			TaskExecutor.INSTANCE.postDelayed(this, intervalMs);
		}
	}
}
