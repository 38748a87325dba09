/*
 * Routes events, keyed by UUID, to public single-argument methods whose StringCallback annotation
 * names that UUID, on targets registered through attach. Each subscription sits in two doubly
 * linked lists at once, one per event and one per target, whose heads are kept in
 * subscriptionsByEvent and subscriptionsByTarget, while subscriptionSet rejects duplicates.
 * contains delivers synchronously, remove runs contains on a background thread, and increment
 * delivers on the main thread in time-bounded chunks. All three share this instance's lock and the
 * activeDispatches counter, so attach and detach calls made during delivery are queued and
 * replayed in order when the last delivery ends.
 */
package com.zensavan.utilities.single;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Dispatches events, identified by UUID, to the public single-argument methods of attached
 * targets that carry a {@link StringCallback} annotation with the event UUID.
 */

public class NotifyCallbackBus implements Tracker
{
    /**
     * a single cache for annotation identical for all instances
     */
    private static final ConcurrentMap<Class<?>, Map<UUID, Method>> methodCache = new ConcurrentHashMap<Class<?>, Map<UUID, Method>>();

    /**
     * Number of dispatches currently running, including nested and chunked ones. While it is
     * above zero, subscription changes are delayed.
     */
    private int activeDispatches = 0;

    /**
     * Maps each subscription to itself, used as a set keyed by event, target and method equality.
     */
    private Hashtable<Subscription, Subscription> subscriptionSet = new Hashtable<Subscription, Subscription>(100);

    /**
     * Head of each event's chain, linked through nextByEvent and prevByEvent.
     */
    private ConcurrentHashMap<UUID, Subscription> subscriptionsByEvent = new ConcurrentHashMap<UUID, Subscription>(10);

    /**
     * Head of each target's chain, linked through nextByTarget and prevByTarget; a target is
     * present only while it has at least one subscription.
     */
    private ConcurrentHashMap<Object, Subscription> subscriptionsByTarget = new ConcurrentHashMap<Object, Subscription>(10);

    /**
     * Attach and detach requests made while a dispatch is running, kept in arrival order.
     */
    private ArrayList<PendingAction> pendingActions = new ArrayList<PendingAction>();

    private void dispatchPending()
    {
        // Copied and cleared first, so the replay starts from an empty queue; since
        // activeDispatches is 0 here, the replayed calls act at once instead of queuing again.
        ArrayList<PendingAction> actions = (ArrayList<PendingAction>)pendingActions.clone();
        pendingActions.clear();

        for(PendingAction action : actions)
        {
            if(action.unregister)
            {
                detach(action.target);
            }
            else
            {
                attach(action.target);
            }
        }
    }

    /**
     * Removes the node from both chains. A node without a predecessor is a chain head, so the map
     * entry moves to its successor, or is removed when the chain becomes empty.
     */
    private void unlinkSubscription(Subscription subscription)
    {
        if(subscription.prevByTarget == null)
        {
            if(subscription.nextByTarget == null)
            {
                subscriptionsByTarget.remove(subscription.target);
            }
            else
            {
                subscriptionsByTarget.put(subscription.target, subscription.nextByTarget);
            }
        }
        else
        {
            subscription.prevByTarget.nextByTarget = subscription.nextByTarget;
        }

        if(subscription.nextByTarget != null)
        {
            subscription.nextByTarget.prevByTarget = subscription.prevByTarget;
        }

        subscription.prevByTarget = null;
        subscription.nextByTarget = null;

        if(subscription.prevByEvent == null)
        {
            if(subscription.nextByEvent == null)
            {
                subscriptionsByEvent.remove(subscription.eventId);
            }
            else
            {
                subscriptionsByEvent.put(subscription.eventId, subscription.nextByEvent);
            }
        }
        else
        {
            subscription.prevByEvent.nextByEvent = subscription.nextByEvent;
        }

        if(subscription.nextByEvent != null)
        {
            subscription.nextByEvent.prevByEvent = subscription.prevByEvent;
        }

        subscription.prevByEvent = null;
        subscription.nextByEvent = null;
    }

    /**
     * Reads only methods declared on the class itself, not inherited ones. Throws for a value that
     * is not a UUID, a parameter count other than one, a non-public method, or two methods in the
     * class with the same UUID.
     */
    private static void scanAnnotations(Class<?> type, Map<UUID, Method> map)
    {
        for (final Method method : type.getDeclaredMethods())
        {
            // Skips compiler-generated bridge methods so a generic override is not registered
            // twice under one UUID.
            if (method.isBridge())
            {
                continue;
            }
            String value = null;
            UUID uuid = null;

            if (method.isAnnotationPresent(StringCallback.class))
            {
                StringCallback annotation = method.getAnnotation(StringCallback.class);
                value = annotation.value();

                try
                {
                    uuid = UUID.fromString(value);
                }
                catch(IllegalArgumentException e)
                {
                    throw new IllegalArgumentException("Method " + method + " has @FragmentCallback annotation with value = "
                            + value + ". But this value is not valid UUID. " +
                            "The value should represent UUID of the handled action.");
                }
            }

            if (uuid != null)
            {
                final Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != 1)
                {
                    throw new IllegalArgumentException("Method " + method + " has @FragmentCallback annotation but requires "
                            + parameterTypes.length + " arguments.  Methods must require a single argument.");
                }

                if ((method.getModifiers() & Modifier.PUBLIC) == 0)
                {
                    throw new IllegalArgumentException("Method " + method + " has @FragmentCallback annotation but is not 'public'.");
                }

                if(map.get(uuid) != null)
                {
                    throw new IllegalArgumentException("Method " + method + " has @FragmentCallback annotation but " +
                            "subscription on " + uuid + " already exist for method:" + map.get(uuid));
                }

                map.put(uuid, method);
            }
        }
        // Cached even when empty, so classes with no annotated methods are scanned only once.
        methodCache.put(type, map);
    }

    /**
     * Two threads may scan the same class at once; the later put simply replaces the earlier,
     * equal map.
     */
    private Map<UUID, Method> findSubscribers(Object object)
    {
        final Class<?> clazz = object.getClass();
        Map<UUID,Method> map = methodCache.get(clazz);
        if(map == null)
        {
            map = new HashMap<UUID,Method>();
            scanAnnotations(clazz, map);
        }
        return map;
    }

    @Override
    public synchronized void detach(Object target)
    {
        // Deferring keeps the chains unchanged while a dispatch walks them; the target keeps
        // receiving the current event until the queued detach runs.
        if(activeDispatches > 0)
        {
            PendingAction pendingAction = new PendingAction();
            pendingAction.target = target;
            pendingAction.unregister = true;
            pendingActions.add(pendingAction);
        }
        else
        {
            // The successor is saved before unlinking, because unlinkSubscription clears the
            // node's links.
            Subscription subscription = subscriptionsByTarget.get(target);
            while(subscription != null)
            {
                Subscription next = subscription.nextByTarget;
                unlinkSubscription(subscription);
                subscriptionSet.remove(subscription);
                subscription = next;
            }
        }
    }

    @Override
    public void remove(final UUID action, final Object result)
    {
        // Nothing is scheduled when the event has no subscribers at the time of the call.
        if(subscriptionsByEvent.get(action) != null)
        {
            TaskExecutor.INSTANCE.execute(new Runnable() {
                @Override
                public void run() {
                    contains(action, result);
                }
            });
        }
    }

    @Override
    public synchronized void attach(Object target)
    {
        // A target already linked is ignored, so attaching twice does not double deliveries; a
        // queued attach that is replayed after the target was linked is ignored the same way.
        if(subscriptionsByTarget.containsKey(target))
        {
            return;
        }

        if(activeDispatches > 0)
        {
            PendingAction pendingAction = new PendingAction();
            pendingAction.target = target;
            pendingActions.add(pendingAction);
        }
        else
        {
            // Each new node is pushed at the head of both chains, so the most recently attached
            // target is called first for an event.
            Map<UUID, Method> methods = findSubscribers(target);
            Iterator<UUID> iterator = methods.keySet().iterator();
            while(iterator.hasNext())
            {
                UUID event = iterator.next();
                Subscription subscription = new Subscription();
                subscription.eventId = event;
                subscription.target = target;
                subscription.method = methods.get(event);
                if(!subscriptionSet.contains(subscription))
                {
                    subscriptionSet.put(subscription, subscription);
                    Subscription byEvent = subscriptionsByEvent.get(event);
                    if(byEvent != null)
                    {
                        subscription.nextByEvent = byEvent;
                        byEvent.prevByEvent = subscription;
                    }
                    subscriptionsByEvent.put(event, subscription);
                    Subscription byTarget = subscriptionsByTarget.get(target);
                    if(byTarget != null)
                    {
                        subscription.nextByTarget = byTarget;
                        byTarget.prevByTarget = subscription;
                    }
                    subscriptionsByTarget.put(target, subscription);
                }
            }
        }
    }

    /**
     * deltaMS is not a start delay: the task is posted right away, and deltaMS caps how long each
     * chunk may run before the rest is reposted.
     */
    @Override
    public void increment(UUID action, Object result, int deltaMS)
    {
        if(subscriptionsByEvent.get(action) != null)
        {
            DelayedDispatch delayedDispatch = new DelayedDispatch();
            delayedDispatch.eventId = action;
            delayedDispatch.event = result;
            delayedDispatch.delayMillis = deltaMS;
            TaskExecutor.INSTANCE.runOnMain(delayedDispatch);
        }
    }

    /**
     * Always returns true, whether or not any subscriber exists. A handler on the same thread may
     * dispatch again, since the lock is reentrant, raising the counter to 2 so replay waits for
     * the outer dispatch.
     */
    @Override
    public synchronized boolean contains(UUID action, Object object)
    {
        // Counted so that attach and detach called from handlers are queued rather than changing
        // the chain mid-walk.
        activeDispatches++;
        Subscription subscription = subscriptionsByEvent.get(action);
        while(subscription != null)
        {
            subscription.invoke(object);
            subscription = subscription.nextByEvent;
        }
        // Only the outermost dispatch replays queued attach and detach calls.
        if (--activeDispatches == 0)
        {
            dispatchPending();
        }
        return true;
    }

    /**
     * One node per target, event and method, linked into the event chain and the target chain
     * simultaneously.
     */
    private static class Subscription
    {
        private Object target;
        private Method method;
        private UUID eventId;

        public Subscription prevByEvent;
        public Subscription nextByEvent;
        public Subscription prevByTarget;
        public Subscription nextByTarget;

        @Override
        public boolean equals(Object o)
        {
            if(o instanceof Subscription)
            {
                Subscription other = (Subscription) o;
                return other.eventId.equals(eventId) && other.target.equals(target) && other.method.equals(method);
            }
            else
            {
                return false;
            }
        }

        @Override
        public int hashCode()
        {
            // Consistent with equals, since it combines the same three fields.
            return eventId.hashCode() + target.hashCode() + method.hashCode();
        }

        /**
         * A handler's exception is logged and the dispatch goes on to the next subscriber, but an
         * Error thrown by the handler is rethrown and ends the dispatch.
         */
        public void invoke(Object event)
        {
            try
            {
                method.invoke(target, event);
            }
            catch (IllegalAccessException e)
            {
                // Registered methods are public, so an access failure is treated as an impossible
                // state.
                throw new AssertionError(e);
            }
            catch (InvocationTargetException e)
            {
                if(e.getCause() instanceof Error)
                {
                    throw (Error)e.getCause();
                }
                Single.instance.logger.logException("Unexpected exception while execute callback", e.getTargetException());
            }
        }
    }

    private static class PendingAction
    {
        public Object target;
        public boolean unregister;
    }

    /**
     * Delivers an event on the main thread, splitting the work into chunks that run at most
     * delayMillis each and reposting itself for the remaining subscriptions.
     */
    private class DelayedDispatch implements Runnable
    {
        UUID eventId;
        Object event;
        long delayMillis;

        /**
         * Next node to invoke when this task is reposted; null on the first run.
         */
        Subscription pending;

        @Override
        public void run()
        {
            synchronized (NotifyCallbackBus.this)
            {
                Subscription it = pending;
                pending = null;

                // Only the first chunk counts the dispatch. Later chunks inherit it, so queued
                // attach/detach wait for the whole event.
                if (it == null)
                {
                    it = subscriptionsByEvent.get(eventId);
                    activeDispatches++;
                }

                // The elapsed-time check follows each invocation, so every chunk calls at least
                // one subscriber. Example: with delayMillis 16, if three handlers take 10 ms each,
                // the chunk stops after the second at 20 ms and reposts for the third.
                final long starting = System.currentTimeMillis();
                while (it != null)
                {
                    it.invoke(event);
                    it = it.nextByEvent;

                    if (System.currentTimeMillis() - starting > delayMillis)
                    {
                        // If the time runs out exactly at the end of the chain, pending stays
                        // null, nothing is reposted and the dispatch finishes below.
                        pending = it;
                        if (pending != null)
                        {
                            TaskExecutor.INSTANCE.runOnMain(this);
                        }
                        break;
                    }
                }
                // The counter is lowered only when the whole chain has been delivered, so queued
                // attach and detach wait through every reposted chunk.
                if (pending == null && --activeDispatches == 0)
                {
                    dispatchPending();
                }
            }
        }
    }
}
