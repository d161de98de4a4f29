/*
 * Entry point for the notification extension: each createContext call returns a new notification
 * context whatever the type asked for, and the other lifecycle callbacks only log.
 */
package com.adobe.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class NotificationExtension implements FREExtension 
{
	public NotificationExtension() 
	{
	}

	@Override
	public FREContext createContext(String contextType) 
	{
		System.out.println("**** NotificationExtension::createContext");
		return new NotificationExtensionContext();
	}

	@Override
	public void dispose() 
	{
		System.out.println("**** NotificationExtension::dispose");
	}

	@Override
	public void finalize() 
	{
		System.out.println("**** NotificationExtension::finalize");
		// Anything thrown by the superclass finalizer is swallowed.
		try { 	super.finalize();	} 
		catch (Throwable e) {	}
	}

	@Override
	public void initialize() 
	{
		System.out.println("**** NotificationExtension::initialize");
	}

}
