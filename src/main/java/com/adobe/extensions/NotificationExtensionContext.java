/*
 * Runtime context for the notification extension, mapping the names notify and cancel to their
 * native functions. It holds the system notification manager in a public field that init fetches
 * from the host activity; both functions call init before using it.
 */
package com.adobe.extensions;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class NotificationExtensionContext extends FREContext
{
	public NotificationManager nm = null;

	public NotificationExtensionContext()
	{
		System.out.println("NotificationExtensionContext, name: " + NotificationExtensionContext.class.getName());
	}

	public void init()
	{
		// Fetched on the first call only; later calls reuse the same manager.
		if( nm == null )
			nm = (NotificationManager)getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
	}

	public Activity getAndroidActivity()
	{
		return getActivity();
	}
	
	@Override
	public void dispose() 
	{	
		System.out.println("**** NotificationExtensionContext::dispose");
	}
	
	@Override 
	public Map<String, FREFunction> getFunctions() 
    {
		Map<String,FREFunction> map;
		
		map= new HashMap<String,FREFunction>();
		map.put("notify", new ExtensionFunction_Notify());
		map.put("cancel", new ExtensionFunction_Cancel());
		
		return map;
    }
	
}
