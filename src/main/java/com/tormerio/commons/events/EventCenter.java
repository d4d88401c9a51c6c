package com.tormerio.commons.events;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.settings.ParamBundle;
import com.tormerio.commons.settings.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * EventCenter is a event passing center, it help dispatch event to associated objects.
 * 
 *
 */
public class EventCenter 
{
	/**
	 * Shared main-thread handler that HandlerListener uses when it has no handler of its own.
	 */
	final static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private final HashMap<String, ListenerList> listenersByEvent = new HashMap<String, ListenerList>();
	
	/**
	 * On the main thread the runnable runs inline. On any other thread the caller blocks until the
	 * runnable has finished on the main looper.
	 */
	private void runOnMainThread(final Runnable runnable) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			runnable.run();
		} else {
			// The caller holds the lock while posting, and wait() releases it. The main-thread
			// notify therefore cannot run before wait begins.
			final Object lock = new Object();
			synchronized (lock) {
				try {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							runnable.run();
							synchronized (lock) {
								lock.notify();
							}
						}
					});
	
					lock.wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Test if the given object is listening for the event.
	 * 
	 * @param eventName
	 *            the event.
	 * @param listener
	 *            the object.
	 */
	final boolean hasListener(String eventName, EventListener listener)
	{
		boolean result = false;
		synchronized (this.listenersByEvent)
		{
			ListenerList list = this.listenersByEvent.get(eventName);
			if (list != null)
			{
				result = list.containsListener(listener);
			}
		}
		return result;
	}

	/**
	 * Stop listening for events with an object.
	 *
	 * @param listener
	 *            the EventListener to remove from every event.
	 */
	public void removeListenerFromAll(EventListener listener)
	{
		synchronized (this.listenersByEvent)
		{
			// Removing through the iterator lets emptied lists be dropped during the loop without
			// a ConcurrentModificationException.
			Iterator<Map.Entry<String, ListenerList>> iterator = this.listenersByEvent.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, ListenerList> entry = iterator.next();
				ListenerList list = entry.getValue();

				list.removeListener(listener);
				// Empty lists are dropped so that hasNoListeners counts only events that still
				// have listeners.
				if(list.isEmpty()) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Dispatches the event without a parameter.
	 * 
	 * @param eventName
	 *            the event.
	 */
	public void dispatchEvent(String eventName) {
		dispatchEvent(eventName, null);
	}

	/**
	 * Listen for events with an object.
	 * 
	 * @param eventName
	 *            the event.
	 * @param listener
	 *            the listener to add, ignored if <code>null</code>.
	 */
	public void addListener(String eventName, EventListener listener)
	{
		if(listener != null) {
			synchronized (this.listenersByEvent)
			{
				ListenerList list = this.listenersByEvent.get(eventName);
				if (list == null)
				{
					list = new ListenerList();
					this.listenersByEvent.put(eventName, list);
				}
				list.addListener(listener);
			}			
		}
	}

	/**
	 * Dispatches an event to associated/listening objects. This is similar to
	 * Android's sendBroadcast method. An object can register itself as a
	 * "listener", and an EventCenter dispatches the event to the listener.
	 * 
	 * @param eventName
	 *            the event to send
	 * @param param
	 *            the param to send
	 */
	public void dispatchEvent(String eventName, ParamBundle param)
	{
		Logger.debug(eventName + " " + param);

		// The map lock is released before notifying. Listeners can then add or remove listeners
		// during dispatch without blocking on the map.
		ListenerList list = null;
		synchronized (this.listenersByEvent)
		{
			list = this.listenersByEvent.get(eventName);
		}
		if (list != null)
		{
			list.notifyListeners(eventName, param);
		}
	}

	public boolean hasNoListeners() {
		synchronized (this.listenersByEvent)
		{
			return this.listenersByEvent.isEmpty();
		}
	}

	/**
	 * Dispatches the event without a parameter on the main thread.
	 *
	 * @param eventName
	 *            the event.
	 */
	public void dispatchEventOnMainThread(String eventName)
	{
		dispatchEventOnMainThread(eventName, null);
	}

	/**
	 * Stop listening for an event with an object.
	 *
	 * @param eventName
	 *            the event.
	 * @param listener
	 *            the EventListener to remove from the event.
	 */
	public void removeListener(String eventName, EventListener listener)
	{
		synchronized (this.listenersByEvent)
		{
			ListenerList list = this.listenersByEvent.get(eventName);
			if (list != null)
			{
				list.removeListener(listener);
				if(list.isEmpty()) {
					this.listenersByEvent.remove(eventName);
				}
			}
		}
	}

	/**
	 * Listeners for one event, with duplicates ignored. It is guarded by its own monitor, separate
	 * from the map lock.
	 */
	private class ListenerList
	{
		private final List<EventListener> listeners = new ArrayList<EventListener>();

		void addListener(EventListener listener)
		{
			synchronized (this) {
				if(listener != null) {
					if (!this.listeners.contains(listener)) {
						this.listeners.add(listener);
					}
				}
			}
		}

		void notifyListeners(final String eventName, final ParamBundle param)
		{

			// Snapshot under the lock, then call listeners outside it. A listener removed
			// mid-dispatch may still receive this event.
			EventListener[] targetListeners = null;
			synchronized (this)
			{
				targetListeners = new EventListener[this.listeners.size()];
				this.listeners.toArray(targetListeners);
			}

			for(EventListener listener : targetListeners) {
				listener.onEvent(eventName, param);
			}

		}

		boolean isEmpty() {
			return listeners.isEmpty();
		}

		boolean removeListener(EventListener listener)
		{
			boolean result = false;
			synchronized (this)
			{
				result = this.listeners.remove(listener);
			}
			return result;
		}

		boolean containsListener(EventListener listener)
		{
			boolean result = false;
			synchronized (this)
			{
				result = this.listeners.contains(listener);
			}
			return result;
		}

	}

	/**
	 * A background caller blocks until the dispatch has completed on the main thread.
	 */
	public void dispatchEventOnMainThread(final String eventName, final ParamBundle param) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				dispatchEvent(eventName, param);
			}
		});
	}

	// Delivers the event on the given handler while the wrapped listener is still registered
	static class HandlerListener implements EventListener {
		Handler handler;
		String event;
		EventListener listener;
		EventCenter eventCenter;

		@Override
		public void onEvent(String eventName, final ParamBundle param) {
			(handler == null ? EventCenter.mainHandler : handler).post(new Runnable() {
				@Override
				public void run() {
					// Registration is checked at delivery time, not at post time. A listener
					// removed after the post is skipped.
					if (eventCenter.hasListener(event, listener)) {
						listener.onEvent(event, param);
					}
				}
			});
		}
	}
}
