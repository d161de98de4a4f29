// Stand-in for the native-extension runtime's API (com.adobe.fre): the object is no longer valid.
package com.adobe.fre;

public class FREInvalidObjectException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FREInvalidObjectException(String message)
	{
		super(message);
	}
}
