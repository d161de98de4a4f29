/*
 * Entry point for the telephony extension: each createContext call returns a new telephony context
 * whatever the type asked for, and the other lifecycle callbacks only log.
 */
package com.adobe.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class TelephonyExtension implements FREExtension 
{
	public TelephonyExtension() 
	{
	}

	@Override
	public FREContext createContext(String contextType) 
	{
		System.out.println("**** TelephonyExtension::createContext");
		return new TelephonyExtensionContext();
	}

	@Override
	public void dispose() 
	{
		System.out.println("**** TelephonyExtension::dispose");
	}

	@Override
	public void finalize() 
	{
		System.out.println("**** TelephonyExtension::finalize");
		// Anything thrown by the superclass finalizer is swallowed.
		try { 	super.finalize();	} 
		catch (Throwable e) {	}
	}

	@Override
	public void initialize() 
	{
		System.out.println("**** TelephonyExtension::initialize");
	}

}
