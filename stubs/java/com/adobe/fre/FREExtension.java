// Stand-in for the native-extension runtime's API (com.adobe.fre), which no registry serves:
// only the members the extensions call. The runtime (here the host example) instantiates the
// extension class, then calls initialize, createContext and, at the end, dispose.
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
