/*
 * Native function that hides the notification posted under id 1, first making sure the context has
 * fetched its notification manager. Any exception is logged and swallowed, and the call returns
 * null in every case.
 */
package com.adobe.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class ExtensionFunction_Cancel implements FREFunction
{
	@Override 
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		try
		{
			System.out.println("##### ExtensionFunction_Cancel - in call");
			NotificationExtensionContext ec = (NotificationExtensionContext)context;
			ec.init();
			
			System.out.println("##### ExtensionFunction_Cancel - ec.nm is " + ec.nm);
			// Only id 1 is removed; a notification that notify posted under any other id stays
			// shown.
			ec.nm.cancel(1);
		}
		catch (Exception e) 
		{
			System.out.println("##### ExtensionFunction_Cancel - caught Exception");
			e.printStackTrace();		
		}

		System.out.printf("##### ExtensionFunction_Cancel returning - %s\n", result != null ? result.toString() : "null");

		return null;
	}
}
