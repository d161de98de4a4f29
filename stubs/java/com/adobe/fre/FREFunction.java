// Stand-in for the native-extension runtime's API (com.adobe.fre): a function the runtime calls
// by the name its context's getFunctions gives it.
package com.adobe.fre;

public interface FREFunction
{
	FREObject call(FREContext context, FREObject[] args);
}
