// Stand-in for the native-extension runtime's API (com.adobe.fre): the context an extension
// creates. The runtime (here the host example) attaches the app's Activity and a receiver for
// status events before it calls any function.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext
{
	private Activity activity;
	private BiConsumer<String, String> statusEvents;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/**
	 * The runtime's part: the Activity the extension works in, and where status events go.
	 */
	public void attach(Activity activity, BiConsumer<String, String> statusEvents)
	{
		this.activity = activity;
		this.statusEvents = statusEvents;
	}

	public Activity getActivity()
	{
		return activity;
	}

	/**
	 * Id of an app resource named "type.name", e.g. "drawable.mp_connect_app"; 0 if there is none.
	 */
	public int getResourceId(String resourceName)
	{
		int dot = resourceName.indexOf('.');
		return activity.getResources().getIdentifier(resourceName.substring(dot + 1),
				resourceName.substring(0, dot), activity.getPackageName());
	}

	public void dispatchStatusEventAsync(String code, String level)
	{
		statusEvents.accept(code, level);
	}
}
