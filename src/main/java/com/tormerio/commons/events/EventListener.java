package com.tormerio.commons.events;

import com.tormerio.commons.settings.ParamBundle;

/**
 * The interface event listener.
 * 
 */
public interface EventListener
{
	/**
	 * Call this method when the specified event happens.
	 * 
	 * @param eventName
	 *            the event name.
	 * @param param
	 *            the object associated with the event.
	 */
	public void onEvent(String eventName, ParamBundle param);
}
