// Stand-in for the native-extension runtime's API (com.adobe.fre): the call came from a thread other than the runtime's.
package com.adobe.fre;

public class FREWrongThreadException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FREWrongThreadException(String message)
	{
		super(message);
	}
}
