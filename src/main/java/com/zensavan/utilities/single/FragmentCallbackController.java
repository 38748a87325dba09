/*
 * Routes events to handler methods of registered listeners through a retained headless fragment.
 * attachListener scans the listener's class for @FragmentCallback and @ClickCallback methods,
 * caches the resulting UUID-to-method map per class, and records one Subscription per UUID.
 * Dispatch then invokes the subscriptions for a UUID on the main thread. Callers stage data with
 * the with... methods, setUuid and withValue before dispatching. Dispatch promotes that staged
 * state to current, handlers read it through the getters, and it is cleared when dispatch returns.
 * The hosting activity is attached automatically, and listeners other than ArgsCallback are
 * dropped on detach.
 */
package com.zensavan.utilities.single;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Retained fragment that dispatches callbacks to the listener methods annotated with a UUID (or a
 * numeric id). The bundle, UUID and object set before a dispatch become current while the
 * listeners are invoked.
 */
public class FragmentCallbackController extends Fragment implements CallbackController {
	/**
	 * Bundle keys for values staged through the with... methods and read back through the getters.
	 */
	private static final String BUNDLE = "4b4a29c9-e6c4-49f7-8560-cd2b5987120f";
	private static final String QUERY_ID = "a2407577-7c6e-48d2-958f-d1b4fff17447";
	/**
	 * Same string as BUNDLE, so getKey reads the entry that withKey writes.
	 */
	private static final String RESULT = "4b4a29c9-e6c4-49f7-8560-cd2b5987120f";
	private static final String TIMEOUT = "38506bfc-4989-4285-8e45-7fde482bbb44";
	private static final String REQUEST_CODE = "37eae552-cfb4-4004-a28b-0cf3b55e8c85";
	private static final String NAME_VALUE = "eb06311f-7572-4fe3-8510-ca05b71e545a";
	/**
	 * Read only by withBundle, from a bundle supplied by the caller; this class never writes it.
	 */
	private static final String PARAMETER_UUID = "param.uuid.objectID";
	private static final String FLAG_VALUE = "01f1089f-83bf-4f15-b085-269d811571eb";

	/**
	 * Shared by all controllers and keyed by the listener's exact class, so each class is scanned
	 * once.
	 */
	private static final ConcurrentMap<Class<?>, Map<UUID, Method>> methodCache =
		new ConcurrentHashMap<Class<?>, Map<UUID, Method>>();

	/**
	 * The current fields are set only while a dispatch runs; clearCurrent empties them when it
	 * returns.
	 */
	private Bundle currentBundle;
	private UUID currentId;
	private Object currentArg;
	/**
	 * Filled by the with... methods, setUuid and withValue, and consumed by the next dispatch.
	 */
	private Bundle pendingBundle;
	private UUID pendingId;
	private Object pendingArg;
	/**
	 * Each value is either a single Subscription or an ArrayList of them. Both forms must be
	 * handled wherever this map is read or changed.
	 */
	private HashMap<UUID, Object> subscriptions;
	/**
	 * Listeners attached earlier are invoked first, because attach appends each one's
	 * subscriptions to the end of the list.
	 */
	private ArrayList<ArgsListener> listeners;

	{
		subscriptions = new HashMap<UUID, Object>();
		listeners = new ArrayList<ArgsListener>();
	}

	/**
	 * A listener together with the method that handles one UUID.*/
	private static class Subscription {
		public ArgsListener target;
		public Method handler;

		public Subscription(ArgsListener owner, Method handler) {
			target = owner;
			this.handler = handler;
		}

		/**
		 * Counts as handled only when the handler returns Boolean true; void or other results give
		 * false. Errors thrown by the handler propagate. Other exceptions are logged and count as
		 * false.
		 */
		public boolean invoke(CallbackController source) {
			try {
				// The controller is passed as the only argument, which matches the signature
				// scanAnnotations enforces.
				Object data = handler.invoke(target, source);

				if (data instanceof Boolean)
					return (Boolean)data;
			}
			catch (IllegalAccessException e) {
				// scanAnnotations admits only public methods, so an access failure is treated as
				// impossible.
				throw new AssertionError(e);
			}
			catch (InvocationTargetException e) {
				if (e.getCause() instanceof Error) throw (Error)e.getCause();
				else Single.instance.logger.logException("Unexpected exception while execute callback", e.getTargetException());
			}
			return false;
		}
	}

	private void clearCurrent() {
		currentBundle = null;
		currentId = null;
		currentArg = null;
	}

	/**
	 * Find the controller in the fragment manager or add a new one.
	 * @param manager the fragment manager
	 * @return the controller as {@link CallbackController}*/
	public static CallbackController attachTo(FragmentManager manager) {
		FragmentCallbackController controller;
		// A fixed tag lets later calls find the same retained instance. Another fragment class
		// under this tag is rejected.
		Fragment current = manager.findFragmentByTag("FragmentCallbackController");

		if (current != null) {
			if (current instanceof FragmentCallbackController) controller = (FragmentCallbackController)current;
			else throw new RuntimeException("The unknown fragment with the same name already registered");
		}
		else {
			controller = new FragmentCallbackController();
			// commit() only schedules the transaction, so onCreate and onActivityCreated run after
			// this method returns.
			manager.beginTransaction().add(controller, "FragmentCallbackController").commit();
		}
		return controller;
	}

	/**
	 * Only methods declared on this exact class are scanned, so inherited handlers are not
	 * subscribed. A ClickCallback id overrides a FragmentCallback id on the same method.
	 */
	private static void scanAnnotations(Class<?> controller, Map<UUID, Method> callbacks) {
		Method[] methods = controller.getDeclaredMethods();

		for (Method m : methods) {
			// Bridge methods are skipped so that one handler is not seen twice under the same id,
			// which would trip the duplicate check below.
			if ((m.isBridge())) continue;

			Object special = null;
			if (m.isAnnotationPresent(FragmentCallback.class)) {
				String value = m.getAnnotation(FragmentCallback.class).value();
				special = value;
				try {
					special = UUID.fromString(value);
				}
				catch (IllegalArgumentException e) {
					throw new IllegalArgumentException("Method " + m + " has @FragmentCallback" +
						" annotation with value = " + value + ". But this value is not valid UUID." +
						" The value should represent UUID of the handled action.");
				}
			}

			if (m.isAnnotationPresent(ClickCallback.class)) {
				long id = m.getAnnotation(ClickCallback.class).value();
				// Same scheme as viewId, so ClickCallback(42) and a view with id 42 both map to
				// UUID(1000, 42).
				special = new UUID(1000, id);
			}

			// Each handler must take exactly one parameter, declared as CallbackController itself
			// rather than a subtype, and must be public. A violation throws when the listener is
			// attached.
			if (special != null) {
				Class<?>[] parameterTypes = m.getParameterTypes();
				if (parameterTypes.length != 1) {
					throw new IllegalArgumentException(
						"Method " + m + " has @FragmentCallback annotation but requires "
							+ parameterTypes.length + " arguments.  Methods must require a" +
							" single argument.");
				}

				Class dataType = parameterTypes[0];
				if (!dataType.equals(CallbackController.class)) {
					throw new IllegalArgumentException(
						"Method " + m + " has @FragmentCallback annotation on " + dataType + "" +
							" which is not equal to ICallbackController." +
							" Callback must be on a concrete class type.");
				}

				if ((m.getModifiers() & Modifier.PUBLIC) == 0) {
					throw new IllegalArgumentException(
						"Method " + m + " has @FragmentCallback annotation on " + dataType + " but" +
							" is not 'public'.");
				}

				// Two methods in one class that map to the same UUID are rejected, whichever
				// annotation produced it.
				Method m2 = callbacks.get(special);
				if (m2 != null) {
					throw new IllegalArgumentException("Method " + m + " has @FragmentCallback annotation" +
						" but subscription on " + special + " already exist for method:" + m2);
				}
				callbacks.put((UUID)special, m);
			}
		}
		// Cached even when empty, so classes without handlers are not rescanned.
		methodCache.put(controller, callbacks);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Retained, so subscriptions and pending values survive activity recreation.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		Activity activity = getActivity();
		// Runs again after the activity is recreated. The old activity was removed in onDetach, so
		// the new one subscribes fresh.
		if (activity instanceof ArgsListener) attachListener((ArgsListener)activity);
	}

	@Override
	public void onDetach() {
		// Iterates backwards because detachListener removes from listeners. ArgsCallback listeners
		// stay subscribed after detach.
		for (int i = listeners.size() - 1; i >= 0; i--)
			if (!(listeners.get(i) instanceof ArgsCallback))
				detachListener(listeners.get(i));
		super.onDetach();
	}

	private boolean dispatch(UUID id, boolean keep) {
		// Synchronization alone is not enough: dispatch also requires the main thread.
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			throw new RuntimeException(
				"All fragment callbacks can be executed only on main thread!");

		// Pending values become current before the handlers run and are cleared afterwards.
		// Getters see them only during the dispatch, and values set inside a handler carry over to
		// the next dispatch.
		promotePending();

		// An id with no subscription leaves handled false.
		Object o = subscriptions.get(id);
		boolean handled = false;

		if (o != null) {
			Subscription subscription;
			ArrayList<Subscription> many;
			int index = 0;

			if (o instanceof Subscription) {
				many = null;
				subscription = (Subscription)o;
			}
			else {
				// Copies the list, so handlers that attach or detach listeners during a dispatch
				// do not change the list being walked.
				many = new ArrayList<Subscription>((ArrayList<Subscription>)o);
				subscription = many.size() >0? many.get(index):null;
			}

			// with keep set, the first handler that returns true ends the dispatch
			while (subscription != null) {
				// A void handler counts as false, so with keep set it never stops the dispatch.
				handled = subscription.invoke(this);
				index++;
				// Without keep, every subscription runs and the result is that of the last one.
				subscription = (!keep || !handled) && (many != null) && (index < many.size())?
					many.get(index)  :null;
			}
		}
		// Runs even when nothing was subscribed, so staged data is used up by a dispatch that
		// reaches no handler.
		clearCurrent();
		return handled;
	}

	private void promotePending() {
		currentBundle = pendingBundle;
		pendingBundle = null;
		currentId = pendingId;
		pendingId = null;
		currentArg = pendingArg;
		pendingArg = null;
	}

	/**
	 * Dispatch to all listeners subscribed to the query.
	 *
	 * @param query listener ID to notify.
	 */
	public synchronized void dispatchToAll(UUID query) {
		// Synchronized on this controller, like attachListener and detachListener.
		dispatch(query, false);
	}

	/**
	 * Dispatch to the listeners subscribed to the query until one of them returns true.
	 *
	 * @param query the query target
	 * @return the result of the last invoked listener, false if there was none
	 */
	public synchronized boolean dispatchUntilHandled(UUID query) {
		return dispatch(query, true);
	}

	private Map<UUID, Method> getCallbacks(ArgsListener listener) {
		// Keyed by the runtime class; a subclass gets its own scan, which covers only the methods
		// it declares.
		Class<?> controller = listener.getClass();

		Map<UUID, Method> callbacks = methodCache.get(controller);
		if (callbacks == null) {
			callbacks = new HashMap<UUID, Method>();
			scanAnnotations(controller, callbacks);
		}
		return callbacks;
	}

	/**
	 * Return the parameters bundle of the current dispatch.
	 *
	 * @return Bundle containing the parameters, never null.
	 */
	@Override
	public Bundle getResultBundle() {
		// Created lazily, so getters called outside a dispatch read defaults from an empty bundle.
		if (currentBundle == null) currentBundle = new Bundle();
		return currentBundle;
	}

	/**
	 * Return the pending bundle. It becomes the current bundle on the next dispatch.
	 *
	 * @return extras pending to be associated with the next dispatch.
	 */
	@Override
	public Bundle getBundle() {
		// The same bundle collects every with... call until the next dispatch promotes it.
		if (pendingBundle == null) pendingBundle = new Bundle();
		return pendingBundle;
	}

	/**
	 * Return the title stored in the current bundle.
	 *
	 * @return The title.
	 */
	@Override
	public String getTitle() {
		// Reads the value stored by withTitle.
		return getResultBundle().getString(QUERY_ID);
	}

	@Override
	public long getTime() {
		return getResultBundle().getLong(TIMEOUT);
	}

	@Override
	public int getRequestCode() {
		return getResultBundle().getInt(REQUEST_CODE);
	}

	@Override
	public String getKey() {
		return getResultBundle().getString(RESULT);
	}

	/**
	 * Set the UUID that becomes current on the next dispatch.
	 *
	 * @param uuid the UUID to pass to the listeners
	 * @see #getUuid()
	 */
	@Override
	public void setUuid(UUID uuid) {
		// Null is accepted; getUuid then returns null during the dispatch.
		this.pendingId = uuid;
	}

	/**
	 * Return the UUID that is current during a dispatch.
	 * @return {@link UUID } of the result
	 * @see #setUuid(UUID)
	 */
	@Override
	public UUID getUuid() {
		// Returns null outside a dispatch, because clearCurrent resets it.
		return currentId;
	}

	/**
	 * Make the current bundle, UUID and object pending again and dispatch them with the given
	 * UUID.
	 */
	public boolean restoreAndDispatch(UUID uuid) {
		// Meant for use inside a handler: the current data are re-dispatched under another UUID
		// before dispatch clears them.
		pendingBundle = currentBundle;
		pendingId = currentId;
		pendingArg = currentArg;
		// The nested dispatch clears the current fields when it returns. The calling handler, and
		// any handlers after it in the outer dispatch, then see null values and an empty result
		// bundle.
		return dispatchUntilHandled(uuid);
	}

	/**
	 * Return the UUID from the string tag of the view, or one built from the view id
	 *
	 * @param view the view to query ID for
	 * @return the UUID parsed from the tag, or one built from the view id
	 */
	public UUID viewId(View view) {
		final Object tag = view.getTag();
		// A tag that is not a UUID string falls back to the view id.
		if (tag instanceof String) try {
			return UUID.fromString((String)tag);
		}
		catch (IllegalArgumentException e) {
			// not a UUID, fall back to the view id
		}
		// A view with no id gives UUID(1000, -1), since View.NO_ID is -1.
		return new UUID(1000, view.getId());
	}

	/**
	 * Dispatch with the UUID of the view.
	 *
	 * @param view a visual element
	 * @return true if handled false if not
	 */
	@Override
	public boolean dispatchClick(View view) {
		// Stops at the first handler that returns true.
		UUID key = viewId(view);
		return this.dispatchUntilHandled(key);
	}

	@Override
	public synchronized void attachListener(ArgsListener listener) {
		// A listener attached twice is subscribed only once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			Map<UUID, Method> callbacks = getCallbacks(listener);

			// The first subscription for a UUID is stored alone; a second one turns the entry into
			// a list that holds both, in attach order.
			for (UUID k : callbacks.keySet()) {
				Object o = subscriptions.get(k);
				Subscription subscription = new Subscription(listener, callbacks.get(k));
				if (o == null) subscriptions.put(k, subscription);
				else if (o instanceof ArrayList<?>) ((ArrayList<Subscription>)o).add(subscription);
				else {
					ArrayList<Subscription> many = new ArrayList<Subscription>();
					many.add((Subscription)o);
					many.add(subscription);
					subscriptions.put(k, many);
				}
			}
		}
	}

	@Override
	public synchronized void detachListener(ArgsListener target) {
		if (listeners.contains(target)) {
			// Removal uses equals, while the subscription checks below compare targets by
			// identity.
			listeners.remove(target);

			Map<UUID, Method> callbacks = getCallbacks(target);

			for (UUID k : callbacks.keySet()) {
				Object o = subscriptions.get(k);
				if (o != null) {
					// A single subscription that belongs to another listener is left in place.
					if ((o instanceof Subscription) && (((Subscription)o).target == target))
						subscriptions.remove(k);
					else if (o instanceof ArrayList<?>) {
						ArrayList<Subscription> many = (ArrayList<Subscription>)o;
						// Attach prevents duplicates, so at most one entry per listener exists and
						// the loop stops at the first.
						for (int i = 0; i < many.size(); i++)
							if (many.get(i).target == target) {
								many.remove(i);
								break;
							}

						// An emptied list is removed. A list left with one entry stays a list and
						// is not turned back into a single Subscription.
						if (many.size() == 0) subscriptions.remove(k);
					}
				}
			}
		}
	}

	@Override
	public void dispatchToAll(String target) {
		// UUID.fromString throws IllegalArgumentException for a string that is not a UUID.
		dispatchToAll(UUID.fromString(target));
	}

	@Override
	public boolean dispatch(String target) {
		// Stops at the first handler that returns true; a string that is not a UUID throws before
		// anything is dispatched.
		return dispatchUntilHandled(UUID.fromString(target));
	}

	@Override
	public boolean redispatch(String target) {
		return restoreAndDispatch(UUID.fromString(target));
	}

	@Override
	public CallbackController withTime(long value) {
		// Each with... method writes to the pending bundle and returns the controller, so calls
		// can be chained before a dispatch.
		getBundle().putLong(TIMEOUT, value);
		return this;
	}

	@Override
	public CallbackController withTitle(String name) {
		getBundle().putString(QUERY_ID, name);
		return this;
	}

	@Override
	public CallbackController withKey(String name) {
		getBundle().putString(BUNDLE, name);
		return this;
	}

	@Override
	public CallbackController withRequestCode(int code) {
		getBundle().putInt(REQUEST_CODE, code);
		return this;
	}

	@Override
	public CallbackController withName(String name) {
		// A null name leaves any earlier pending name in place.
		if (name != null) getBundle().putString(NAME_VALUE, name);
		return this;
	}

	@Override
	public boolean hasName(String expected) {
		String have = getResultBundle().getString(NAME_VALUE);
		// A null expected matches a missing name.
		return have == null? expected == null : have.equals(expected);
	}


	@Override
	public CallbackController withBundle(Bundle data) {
		if (data != null) {
			// Only the UUID is taken from the given bundle; its other values are not copied into
			// the pending bundle.
			Serializable value = data.getSerializable(PARAMETER_UUID);
			if (value instanceof UUID) setUuid((UUID)value);
		}
		return this;
	}

	@Override
	public CallbackController withFlag(boolean value) {
		getBundle().putBoolean(FLAG_VALUE, value);
		return this;
	}

	@Override
	public boolean getFlag() {
		// Returns false when no flag was staged for this dispatch.
		return getResultBundle().getBoolean(FLAG_VALUE);
	}

	@Override
	public <T> T getValue() {
		// The cast is unchecked, so a wrong T fails with ClassCastException where the caller
		// assigns the result.
		return (T)currentArg;
	}

	@Override
	public CallbackController withValue(Object value) {
		// Passing null clears any value staged earlier.
		this.pendingArg = value;
		return this;
	}
}
