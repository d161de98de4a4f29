// Stand-in for the native-extension runtime's API (com.adobe.fre): an argument or result of an
// extension function, carrying one Java value. A getter for another type throws
// FRETypeMismatchException.
package com.adobe.fre;

public class FREObject
{
	private final Object value;

	private FREObject(Object value)
	{
		this.value = value;
	}

	public static FREObject newObject(String value) throws FREWrongThreadException
	{
		return new FREObject(value);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException
	{
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException
	{
		return new FREObject(value);
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as(Integer.class);
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as(String.class);
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as(Boolean.class);
	}

	private <T> T as(Class<T> type) throws FRETypeMismatchException
	{
		if (!type.isInstance(value))
			throw new FRETypeMismatchException("not a " + type.getSimpleName() + ": " + value);
		return type.cast(value);
	}
}
