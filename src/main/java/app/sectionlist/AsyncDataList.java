/*
 * Keeps a keyed list whose changes are made on a background worker thread and then replayed onto
 * the list that the UI reads. Public calls such as update, remove, clear, setFilter, Sorter.apply,
 * fill and execute wrap their work in a Command and put it on incomingCommands. enqueue starts a
 * worker thread running run() if none is alive. The worker applies each command to allItems,
 * filteredItems and itemsByKey, rewrites it as an ADD, DELETE, SET or SET_ITEMS result with a
 * position, and queues it in pendingCommands. scheduleForeground then hands foregroundUpdater to
 * the executor or the main thread, which updates visibleItems and notifies the StateListener or
 * PositionListener.
 */
package app.sectionlist;

import android.view.View;
import android.widget.ProgressBar;

import app.segment.SearchSegment;

import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Data list which works with all data asynchronous.
 */
public class AsyncDataList<T extends AsyncDataList.KeyedItem> implements Runnable, Comparator<T>, SearchSegment.QueryListener {

	/**
	 * Longest time applied results wait before being flushed to the foreground; run() also uses it
	 * as the poll wait while a batch is open.
	 */
	public int batchTimeoutMs = 200; // ms

	/**
	 * How long an idle worker waits for a command before its thread ends; a later enqueue starts a
	 * new thread.
	 */
	public int pollTimeoutSec = 5; // sec

	/**
	 * A foreground pass with more pending results than this skips per-position callbacks and sends
	 * a single onSelectionChanged instead.
	 */
	public int foregroundThreshold = 10;

	/**
	 * The key identifies the item in itemsByKey and in the selection; prepare is called as the
	 * item enters the list, in the constructor and in applyUpdate.
	 */
	public interface KeyedItem {
		Object getKey();

		void prepare();
	}

	public interface Filter<T> {
		boolean accepts(T item);
	}

	public interface DataListener {
		void onDataChanged(Object key);
	}

	/**
	 * Callers enqueue the first group; the worker rewrites commands into ADD, DELETE, SET or
	 * SET_ITEMS results for the foreground. SIGNAL can also reach the foreground directly through
	 * FillTask.signal.
	 */
	private enum CommandType {
		UPDATE,
		REMOVE,
		ERASE_ALL,
		SET_FILTER,
		SET_COMPARATOR,
		EXECUTE,
		FILL,
		SIGNAL,
		EXECUTE_ON_VISIBLE,
		ADD,
		DELETE,
		SET, SET_ITEMS
	}

	/**
	 * One instance is reused from request to result: type and payload are overwritten, and
	 * position holds the visible index that the foreground applies.
	 */
	private static class Command {

		public CommandType type;
		public Object payload;
		public int position;

		public Command(CommandType type, Object payload) {
			this.type = type;
			this.payload = payload;
		}
	}

	public interface StateListener {

		void onSelectionChanged();

		void onEmptyChanged(boolean isEmpty);
	}

	/**
	 * If the listener implements this, row-level callbacks are sent; onSelectionChanged is then
	 * kept for bulk passes.
	 */
	public interface PositionListener extends StateListener {

		void onItemInserted(int position);

		void onItemRemoved(int position);

		void onItemChanged(int position);
	}

	/**
	 * The FillTask loads data into the list
	 * on the data source thread.
	 */
	public static abstract class FillTask<T extends KeyedItem> implements DataListener {

		/**
		 * The load algorithm
		 */
		protected abstract void load();

		/**
		 * load is expected to poll this; clear() sets it through stop() on the active fill.
		 */
		protected boolean isStopped() {
			return stopRequested.get();
		}

		protected void stop() {
			stopRequested.set(true);
		}

		/**
		 * Live read-only view of allItems; load runs on the worker thread, which is the thread
		 * that changes allItems.
		 */
		protected final List<T> getItems() {
			return Collections.unmodifiableList(owner.allItems);
		}

		/**
		 * refreshEmptyState also clears paused, so empty-state reporting set off by pause()
		 * resumes here.
		 */
		protected final void notifyEmptyChanged() {
			TaskExecutor.INSTANCE.runOnMain(new Runnable() {
				@Override
				public void run() {
					owner.refreshEmptyState();
				}
			});
		}

		/**
		 * Calls owner.dispatch directly rather than enqueue, because load already runs inside the
		 * worker's FILL dispatch; the change applies at once and may flush if batchTimeoutMs has
		 * passed.
		 */
		protected final void remove(Object key) {
			owner.dispatch(owner.newCommand(CommandType.REMOVE, key));
		}

		protected final void update(T item) {
			owner.dispatch(owner.newCommand(CommandType.UPDATE, item));
		}

		/**
		 * Added straight to pendingCommands with the default position 0, so the next foreground
		 * pass switches to bulk mode and sends onSelectionChanged; no latch is involved.
		 */
		protected final void signal() {
			owner.pendingCommands.add(owner.newCommand(CommandType.SIGNAL, null));
		}

		/**
		 * Sets the key without notifying any listener, and only if the key is already loaded.
		 */
		protected final void select(Object key) {
			if (owner.itemsByKey.containsKey(key)) {
				owner.selectedKey = key;
			}
		}

		/**
		 * Resetting lastBatchTime makes the first timed flush come batchTimeoutMs after the fill
		 * starts. Exceptions from load are logged and swallowed, and the closing
		 * scheduleForeground flushes whatever results remain.
		 */
		private void runFill(AsyncDataList<T> owner) {
			this.owner = owner;
			owner.lastBatchTime = System.currentTimeMillis();

			try {
				load();
			} catch (Throwable dsx) {
				Single.instance.logger.logException("Exception while execute fill action", dsx);
			}

			owner.scheduleForeground();
		}

		@Override
		public void onDataChanged(Object key) {

		}

		/**
		 * Atomic because stop() is called from clear() on the caller's thread while load reads it
		 * on the worker.
		 */
		private final AtomicBoolean stopRequested = new AtomicBoolean();
		private AsyncDataList<T> owner;
	}

	/**
	 * Comparators apply in the order added, with later ones breaking ties; apply() with none added
	 * enqueues nothing.
	 */
	public class Sorter {

		private final ArrayList<Comparator<T>> comparators = new ArrayList<Comparator<T>>();

		public Sorter add(Comparator<T> comparator) {
			this.comparators.add(comparator);
			return this;
		}

		public void apply() {
			if (comparators.size() > 0) {
				enqueue(newCommand(CommandType.SET_COMPARATOR, this.comparators));
			}
		}
	}

	public AsyncDataList(StateListener listener) {
		this(listener, null);
	}

	/**
	 * Items are placed as given in all three structures, without sorting or filtering, and the
	 * empty state becomes known. With null items it stays unknown until the first foreground pass.
	 * For duplicate keys, allItems keeps both and itemsByKey keeps the last.
	 */
	public AsyncDataList(StateListener listener, Iterable<T> items) {
		this.listener = listener;
		if (listener instanceof PositionListener) {
			positionListener = (PositionListener) listener;
		}
		if (items != null) {
			for (T item : items) {
				item.prepare();
				allItems.add(item);
				visibleItems.add(item);
				itemsByKey.put(item.getKey(), item);
			}
			emptyState = allItems.size() == 0;
		}
		threadRunning = false;
	}

	public Sorter sorter() {
		return new Sorter();
	}

	/**
	 * True until the constructor or a foreground pass first records the empty state.
	 */
	public boolean isUnknown() {
		return emptyState == null;
	}

	/**
	 * Counts visibleItems, which trails the worker's lists until the foreground replays pending
	 * results.
	 */
	public int size() {
		return visibleItems.size();
	}

	public void setFilter(Filter<T> filter) {
		enqueue(newCommand(CommandType.SET_FILTER, filter));
	}

	public void update(T item) {
		enqueue(newCommand(CommandType.UPDATE, item));
	}

	public void remove(Object key) {
		enqueue(newCommand(CommandType.REMOVE, key));
	}

	/**
	 * Stops the running fill first so its load can return; ERASE_ALL is queued after it and runs
	 * once the fill ends, since one worker handles commands in order. The lock guards activeFill,
	 * which the worker sets and clears.
	 */
	public void clear() {
		synchronized (this) {
			if (activeFill != null) {
				activeFill.stop();
			}
		}
		enqueue(newCommand(CommandType.ERASE_ALL, null));
	}

	public void execute(Runnable task) {
		enqueue(newCommand(CommandType.EXECUTE, task));
	}

	/**
	 * The task runs after every earlier command, on the executor or main thread, once a flush has
	 * been scheduled.
	 */
	public void executeOnVisible(Runnable task) {
		enqueue(newCommand(CommandType.EXECUTE_ON_VISIBLE, task));
	}

	public void fill(FillTask<? extends KeyedItem> fillAction) {
		enqueue(newCommand(CommandType.FILL, fillAction));
	}

	/**
	 * The selection is captured before clear so the same key can be reselected on the foreground
	 * after the new fill; selectKey ignores a key the fill did not load.
	 */
	public void refill(final FillTask<? extends KeyedItem> fillAction) {
		final Object key = selectedKey;
		clear();
		enqueue(newCommand(CommandType.FILL, fillAction));
		executeOnVisible(new Runnable() {
			@Override
			public void run() {
				selectKey(key);
			}
		});
	}

	public boolean isSelectedAt(int index) {
		if (index >= 0 && index < size()) {
			return getItem(index).getKey().equals(selectedKey);
		}
		return false;
	}

	/**
	 * Returns false both when the list has items and while the state is still unknown.
	 */
	public boolean isEmpty() {
		return emptyState != null && emptyState;
	}

	/**
	 * Returns the first non-zero comparator result, or 0 if every comparator ties; the list passes
	 * itself to sort and binarySearch.
	 */
	@Override
	public int compare(T T1, T T2) {
		int result = 0;
		for (Comparator<T> comparator : comparators) {
			result = comparator.compare(T1, T2);
			if (result != 0) {
				return result;
			}
		}
		return result;
	}

	/**
	 * A null or empty query removes the filter. Otherwise matching is a case-insensitive substring
	 * test on toString(): the query "Ab" accepts an item shown as "crabs".
	 */
	@Override
	public void onQueryChanged(SearchSegment searchSegment, String query) {
		if (query == null || query.length() == 0) {
			setFilter(null);
		} else {
			final String lowerQuery = query.toLowerCase();
			setFilter(new Filter<T>() {
				@Override
				public boolean accepts(T item) {
					return item
							.toString()
							.toLowerCase()
							.contains(lowerQuery);
				}
			});
		}
	}

	public T getItem(int index) {
		return visibleItems.get(index);
	}

	public T getByKey(Object key) {
		return itemsByKey.get(key);
	}

	/**
	 * Looks up itemsByKey, which the worker thread updates, so the result can be newer than the
	 * matching entry in visibleItems.
	 */
	public T getSelected() {
		return selectedKey == null ? null : itemsByKey.get(selectedKey);
	}

	/**
	 * Stops foreground passes from reporting empty-state changes until refreshEmptyState clears
	 * the flag.
	 */
	public void pause() {
		paused = true;
	}

	/**
	 * For true, the previously selected row is notified first, then the new one, or
	 * onSelectionChanged is sent when there is no position listener; reselecting the current key
	 * does nothing. For false, the selection is cleared. -2 is indexOfKey's not-found value.
	 */
	public void select(int pos, boolean value) {
		if (value) {
			if (pos >= 0 && pos < size()) {
				T selected = getItem(pos);
				if (!selected.getKey().equals(selectedKey)) {
					if (positionListener != null && selectedKey != null) {
						int currentPos = indexOfKey(selectedKey);
						if (currentPos != -2) {
							positionListener.onItemChanged(currentPos);
						}
					}
					selectedKey = selected.getKey();
					if (positionListener == null) {
						listener.onSelectionChanged();
					} else {
						positionListener.onItemChanged(pos);
					}
				}
			}
		} else {
			if (selectedKey != null) {
				if (positionListener == null) {
					selectedKey = null;
					listener.onSelectionChanged();
				} else {
					int currentPos = indexOfKey(selectedKey);
					if (currentPos != -2) {
						positionListener.onItemChanged(currentPos);
					}
				}
				selectedKey = null;
			}
		}
	}

	/**
	 * Synchronized with the fill bookkeeping so a bar attached mid-fill is shown at once.
	 */
	public synchronized void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
		if (progressBar != null && activeFill != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The key is found in itemsByKey, but row positions come from visibleItems; an item not yet
	 * replayed there gets no onItemChanged.
	 */
	public void selectKey(Object key) {
		T item = getByKey(key);
		if (item != null && !item.getKey().equals(selectedKey)) {
			if (positionListener != null && selectedKey != null) {
				int currentPos = indexOfKey(selectedKey);
				if (currentPos != -2) {
					positionListener.onItemChanged(currentPos);
				}
			}
			selectedKey = item.getKey();
			if (positionListener == null) {
				listener.onSelectionChanged();
			} else {
				int pos = indexOfKey(selectedKey);
				if (pos != -2) {
					positionListener.onItemChanged(pos);
				}
			}
		}
	}

	/**
	 * While a batch is open (prevCommand non-null), a poll waits batchTimeoutMs; otherwise it
	 * waits pollTimeoutSec. Example: 200 ms after the last command the poll returns null, dispatch
	 * flushes and returns null, and the next poll waits 5 s. If that also times out and the queue
	 * is still empty under the lock enqueue uses, the thread ends.
	 */
	@Override
	public void run() {
		Command command;
		Command prevCommand = null;
		boolean wasEmpty;
		boolean needStop = false;
		while (!needStop) {
			wasEmpty = prevCommand == null;
			command = null;
			try {
				command = prevCommand != null ?
						incomingCommands.poll(batchTimeoutMs, TimeUnit.MILLISECONDS) :
						incomingCommands.poll(pollTimeoutSec, TimeUnit.SECONDS);
			} catch (InterruptedException sx) {
				threadRunning = false;
				needStop = true;
			}
			prevCommand = dispatch(command);
			if (wasEmpty && command == null) {
				synchronized (this) {
					if (incomingCommands.size() == 0) {
						threadRunning = false;
						needStop = true;
					}
				}
			}
		}
	}

	/**
	 * Linear scan of visibleItems; returns -2 when the key is absent.
	 */
	private int indexOfKey(Object key) {
		int index = 0;
		for (T item : visibleItems) {
			if (key.equals(item.getKey())) {
				return index;
			}
			index += 1;
		}
		return -2;
	}

	private Command newCommand(CommandType type, Object payload) {

		return new Command(type, payload);
	}

	/**
	 * Replaces the same-key item in place, keeping its sort slot. With a filter: both accepted
	 * gives SET; only the old gives DELETE; only the new gives ADD at its insertion point; neither
	 * gives -2 and nothing is queued.
	 */
	private void applySet(Command command) {
		int index = -2;
		T newItem = (T) command.payload;
		T oldItem = itemsByKey.get(newItem.getKey());
		command.type = CommandType.SET;
		if (oldItem != null) {
			index = findIndex(allItems, oldItem);
			if (index >= 0) {
				allItems.set(index, newItem);
				itemsByKey.put(oldItem.getKey(), newItem);
				if (filteredItems != null) {
					if (filter.accepts(oldItem)) {
						index = findIndex(filteredItems, oldItem);
						if (filter.accepts(newItem)) {
							if (index >= 0) {
								filteredItems.set(index, newItem);
							} else {
								throw new RuntimeException("Internal inconsistency - could not find item for set in filtered content");
							}
						} else {
							filteredItems.remove(index);
							command.type = CommandType.DELETE;
						}
					} else if (filter.accepts(newItem)) {
						if (comparators == null) {
							index = filteredItems.indexOf(newItem);
						} else {
							index = Collections.binarySearch(filteredItems, newItem, this);
						}
						// binarySearch returns -(insertion point) - 1 when absent, so -4 becomes
						// index 3.
						if (index < 0) {
							index = -index - 1;
						}
						filteredItems.add(index, newItem);
						command.type = CommandType.ADD;
					} else {
						index = -2;
					}
				}
			} else {
				throw new RuntimeException("Internal inconsistency - could not find item for set in items");
			}
		} else {
			throw new RuntimeException("Internal inconsistency - could not find item for set in the relations");
		}
		if (index != -2) {
			command.position = index;
			pendingCommands.add(command);
		} else {
			finishCommand(command);
		}
	}

	/**
	 * Without comparators the item is appended; with them binarySearch gives the insertion point,
	 * so -3 becomes 2. If a filter is set, the position is recomputed within filteredItems, and a
	 * rejected item is stored but never shown.
	 */
	private void applyAdd(T item, Command command) {
		int index = -2;
		if (comparators == null) {
			index = allItems.size();
		} else {
			index = Collections.binarySearch(allItems, item, this);
		}
		if (index < 0) {
			index = -index - 1;
		}
		allItems.add(index, item);
		if (filteredItems != null) {
			if (filter.accepts(item)) {
				if (comparators == null) {
					index = filteredItems.size();
				} else {
					index = Collections.binarySearch(filteredItems, item, this);
				}
				if (index < 0) {
					index = -index - 1;
				}
				filteredItems.add(index, item);
			} else {
				index = -2;
			}
		}
		if (index != -2) {
			command.type = CommandType.ADD;
			command.position = index;
			command.payload = item;
			pendingCommands.add(command);
		} else {
			finishCommand(command);
		}
	}

	/**
	 * A new key is added. An existing key whose sort order changed is deleted and re-added as two
	 * results; the second uses a fresh Command because the first is reused for the DELETE.
	 * Otherwise the item is replaced in place.
	 */
	private void applyUpdate(Command command) {
		T newItem = (T) command.payload;
		newItem.prepare();
		T oldItem = itemsByKey.get(newItem.getKey());
		if (oldItem != null) {
			if (comparators != null && compare(oldItem, newItem) != 0) {
				itemsByKey.put(newItem.getKey(), newItem);
				applyDelete(oldItem, command);
				applyAdd(newItem, newCommand(CommandType.ADD, null));
			} else {
				applySet(command);
			}
		} else {
			itemsByKey.put(newItem.getKey(), newItem);
			applyAdd(newItem, command);
		}
	}

	/**
	 * filteredItems is rebuilt in allItems order, so the current sort is kept. Removing a filter
	 * when none was set leaves payload null, and the foreground ignores that SET_ITEMS.
	 */
	private void applyFilter(Command command) {
		Filter<T> filter = (Filter<T>) command.payload;
		command.type = CommandType.SET_ITEMS;
		command.position = 0;
		if (filter == null) {
			if (this.filter != null) {
				command.payload = new ArrayList<T>(allItems);
			}
			filteredItems = null;
		} else {
			filteredItems = new ArrayList<T>();
			for (T item : allItems) {
				if (filter.accepts(item)) {
					filteredItems.add(item);
				}
			}
			command.payload = new ArrayList<T>(filteredItems);
		}
		this.filter = filter;
		pendingCommands.add(command);
	}

	/**
	 * Clearing the comparators stops sorting, and later adds append at the end.
	 */
	private void applyComparator(Command command) {
		comparators = (ArrayList<Comparator<T>>) command.payload;
		if (comparators != null) {
			// allItems and the filtered list are re-sorted here; the foreground receives a copy
			// of the sorted list it shows.
			Collections.sort(allItems, this);
			if (filteredItems != null) {
				Collections.sort(filteredItems, this);
			}
			command.type = CommandType.SET_ITEMS;
			command.position = 0;
			command.payload = new ArrayList<T>(filteredItems != null ? filteredItems : allItems);
			pendingCommands.add(command);
		} else {
			finishCommand(command);
		}
	}

	/**
	 * An unknown key is ignored, so a duplicate remove produces no result.
	 */
	private void applyRemove(Command command) {
		Object key = command.payload;
		T item = itemsByKey.get(key);
		if (item != null) {
			itemsByKey.remove(key);
			applyDelete(item, command);
		} else {
			finishCommand(command);
		}
	}

	/**
	 * The filter stays in place; an empty SET_ITEMS clears the visible list in one step.
	 */
	private void applyEraseAll(Command command) {
		itemsByKey.clear();
		allItems.clear();
		if (filteredItems != null) {
			filteredItems.clear();
		}
		command.type = CommandType.SET_ITEMS;
		command.position = 0;
		command.payload = new ArrayList<T>();
		pendingCommands.add(command);
	}

	/**
	 * The position reported is within filteredItems when a filter is set, else within allItems. An
	 * item the filter rejects leaves allItems only, and no result is queued.
	 */
	private void applyDelete(T item, Command command) {
		int index = findIndex(allItems, item);
		if (index >= 0) {
			allItems.remove(index);
		} else {
			Single.instance.logger.error(this, "Internal inconsistency - could not find item for delete");
			index = -2;
		}
		if (index != -2 && filteredItems != null) {
			if (filter.accepts(item)) {
				index = findIndex(filteredItems, item);
				if (index >= 0) {
					filteredItems.remove(index);
				} else {
					Single.instance.logger.error(this, "Internal inconsistency - could not find item for delete in filtered content");
					index = -2;
				}
			} else {
				index = -2;
			}
		}
		if (index != -2) {
			command.type = CommandType.DELETE;
			command.position = index;
			command.payload = null;
			pendingCommands.add(command);
		} else {
			finishCommand(command);
		}
	}

	/**
	 * A binarySearch result of -1, or a hit on a different item with an equal sort key, falls
	 * back to a linear scan. Other negative results are returned
	 * unchanged, and the callers treat them as not found.
	 */
	private int findIndex(ArrayList<T> items, T target) {
		int index = -1;
		if (comparators != null) {
			index = Collections.binarySearch(items, target, this);
			if (index >= 0 && items.get(index) != target) {
				index = -1;
			}
		}
		return index != -1 ? index : items.indexOf(target);
	}

	/**
	 * Posts the updater only when results are pending, but always resets lastBatchTime, so
	 * dispatch measures its next timed flush from here.
	 */
	private void scheduleForeground() {
		if (pendingCommands.size() > 0) {
			if (executor != null) {
				executor.execute(foregroundUpdater);
			} else {
				TaskExecutor.INSTANCE.runOnMain(foregroundUpdater);
			}
		}
		lastBatchTime = System.currentTimeMillis();
	}

	/**
	 * Returns the command to keep a batch open, or null after a flush. FILL runs the whole load
	 * synchronously on the worker, showing and hiding the progress bar through postOnMain.
	 */
	private Command dispatch(Command command) {
		if (command != null) {
			switch (command.type) {
				case SIGNAL:
					signalLatch((CountDownLatch) command.payload);
					finishCommand(command);
					break;
				case UPDATE:
					applyUpdate(command);
					break;
				case REMOVE:
					applyRemove(command);
					break;
				case ERASE_ALL:
					applyEraseAll(command);
					break;
				case SET_FILTER:
					applyFilter(command);
					break;
				case SET_COMPARATOR:
					applyComparator(command);
					break;
				case EXECUTE:
					try {
						((Runnable) command.payload).run();
					} catch (Throwable tx) {
						Single.instance.logger.logException("Exception during execution of the task in data source thread", tx);
					}
					finishCommand(command);
					break;
				case FILL:
					if (progressBar != null) {
						TaskExecutor.INSTANCE.postOnMain(progressListener, true);
					}
					synchronized (this) {
						activeFill = (FillTask<T>) command.payload;
					}
					activeFill.runFill(this);
					synchronized (this) {
						activeFill = null;
					}
					if (progressBar != null) {
						TaskExecutor.INSTANCE.postOnMain(progressListener, false);
					}
					finishCommand(command);
					break;
				case EXECUTE_ON_VISIBLE:
					scheduleForeground();
					if (executor != null) {
						executor.execute((Runnable) command.payload);
					} else {
						TaskExecutor.INSTANCE.runOnMain((Runnable) command.payload);
					}
					finishCommand(command);
					break;
			}
		}
		// Also runs for a null command. Example: lastBatchTime at 0, commands until 150 ms, and a
		// poll that times out at 350 ms; 350 > 200, so the batch is flushed.
		if (System.currentTimeMillis() - lastBatchTime > batchTimeoutMs) {
			scheduleForeground();
			command = null;
		}
		return command;
	}

	/**
	 * The command is offered before the lock, and threadRunning is checked under the same lock
	 * run() holds when it decides to exit, so the command goes either to a live loop or to a new
	 * thread.
	 */
	private void enqueue(Command command) {
		incomingCommands.offer(command);
		synchronized (this) {
			if (!threadRunning) {
				threadRunning = true;
				final Thread sourceThread = new Thread(this);
				sourceThread.setName("DataSourceThread for " + this);
				sourceThread.start();
			}
		}
	}

	// Called when a command is done; nothing to release here.
	private void finishCommand(Command command) {

	}

	/**
	 * Flushes first, then queues the countDown after the flush on the same executor or main
	 * thread.
	 */
	private void signalLatch(final CountDownLatch latch) {
		scheduleForeground();
		Runnable signalLatchTask = new Runnable() {
			@Override
			public void run() {
				latch.countDown();
			}
		};
		if (executor != null) {
			executor.execute(signalLatchTask);
		} else {
			TaskExecutor.INSTANCE.runOnMain(signalLatchTask);
		}
	}

	/**
	 * Same empty-state check as the end of a foreground pass, but it runs regardless of paused and
	 * clears it.
	 */
	private void refreshEmptyState() {
		paused = false;
		if (pendingCommands.size() == 0) {
			boolean isEmpty = visibleItems.size() == 0;
			if (emptyState == null || emptyState != isEmpty) {
				emptyState = isEmpty;
				if (listener != null) {
					listener.onEmptyChanged(emptyState);
				}
			}
		}
	}

	/**
	 * Replays results in queue order onto visibleItems. In bulk mode it makes no row calls and
	 * sends one onSelectionChanged at the end; for example, 12 pending results against a threshold
	 * of 10. A SET_ITEMS swaps in the copied list and turns bulk mode on for the rest of the pass.
	 */
	private final Runnable foregroundUpdater = new Runnable() {

		@Override
		public void run() {
			// observe the threshold only when we have position listener
			boolean needSelectionUpdate = positionListener == null || pendingCommands.size() > foregroundThreshold;
			Command command;
			while ((command = pendingCommands.poll()) != null) {
				if (command.position >= 0) {
					switch (command.type) {
						case SET_ITEMS:
							if (command.payload != null) {
								visibleItems = (ArrayList<T>) command.payload;
								needSelectionUpdate = true;
							}
							break;

						case SIGNAL:
							needSelectionUpdate = true;
							break;

						case ADD:
							visibleItems.add(command.position, (T) command.payload);
							if (needSelectionUpdate == false) {
								positionListener.onItemInserted(command.position);
							}
							break;

						case DELETE:
							visibleItems.remove(command.position);
							if (needSelectionUpdate == false) {
								positionListener.onItemRemoved(command.position);
							}
							break;

						case SET:
							visibleItems.set(command.position, (T) command.payload);
							if (needSelectionUpdate == false) {
								positionListener.onItemChanged(command.position);
							}
							break;
					}
				} else {
					throw new RuntimeException("Internal inconsistency, pos < 0 while foreground update");
				}
				finishCommand(command);
			}
			if (needSelectionUpdate && listener != null) {
				listener.onSelectionChanged();
			}
			// The empty state is reported only after the queue is drained, so it matches the
			// replayed list.
			if (pendingCommands.size() == 0 && !paused) {
				boolean isEmpty = visibleItems.size() == 0;
				if (emptyState == null || emptyState != isEmpty) {
					emptyState = isEmpty;
					if (listener != null) {
						listener.onEmptyChanged(emptyState);
					}
				}
			}
		}
	};

	/**
	 * Runs on the main thread through postOnMain; true shows the bar and false removes it from
	 * layout.
	 */
	private final TaskExecutor.Callback<Boolean> progressListener = new TaskExecutor.Callback<Boolean>() {
		@Override
		public void accept(Boolean value) {
			if (progressBar != null) {
				progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
			}
		}
	};

	private final StateListener listener;
	/**
	 * When non-null, foreground replay, visible tasks and latch signals run on it instead of the
	 * main thread.
	 */
	private Executor executor;
	private PositionListener positionListener;
	private Filter<T> filter;
	private FillTask<T> activeFill;
	private Object selectedKey;
	private ProgressBar progressBar;
	private boolean paused;

	/**
	 * Carries requests from callers to the worker thread.
	 */
	private final LinkedBlockingQueue<Command> incomingCommands = new LinkedBlockingQueue<Command>();
	/**
	 * Carries results from the worker to the foreground; concurrent because the two sides run on
	 * different threads.
	 */
	private final ConcurrentLinkedQueue<Command> pendingCommands = new ConcurrentLinkedQueue<Command>();
	/**
	 * The worker's full list, sorted whenever comparators are set.
	 */
	private final ArrayList<T> allItems = new ArrayList<T>();
	/**
	 * Null when no filter is set; otherwise the accepted subset, in allItems order.
	 */
	private ArrayList<T> filteredItems = null;
	/**
	 * The foreground's list; only the constructor and foregroundUpdater change it.
	 */
	private ArrayList<T> visibleItems = new ArrayList<T>();
	private final HashMap<Object, T> itemsByKey = new HashMap<Object, T>();
	/**
	 * Guarded by this object's lock in enqueue and run.
	 */
	private boolean threadRunning;
	private ArrayList<Comparator<T>> comparators = null;
	private long lastBatchTime = 0;
	/**
	 * Null means unknown; otherwise the last empty state reported to the listener.
	 */
	private Boolean emptyState;

}
