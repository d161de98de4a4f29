/*
 * Manual service run: the constructor opens two service connections to registry paths, calls Hello
 * and GoodBye on the first, prints their results and closes both; main only constructs it.
 * Incoming calls are printed. onRequest opens a further connection whose URL is derived from the
 * given uri.
 */
package com.lanvadex.fcs.test;

public class ServiceTest
implements com.lanvadex.fcs.common.OnStatusHandler,
com.lanvadex.fcs.common.OnRemoteCallHandler
{
	public void onStatus(com.lanvadex.fcs.common.StatusInfo statusInfo)
	{
		System.out.println(statusInfo);
	}
	
	  public String Welcome(String message)
	  {
	    System.out.println("Server called Welcome( \"" + message + "\" )");
	    return "Thank you";
	  }

	  public Object onRequest( String service, String uri )
	  {
	    System.out.println("[Incoming Remote Call] onRequest with "+service+" "+uri);

	    com.lanvadex.fcs.client.SyncNetConnection nc3 =
	      new com.lanvadex.fcs.client.SyncNetConnection( "service" );

	    int iIndex = uri.lastIndexOf( "/" );
	    String strInstance = uri.substring( iIndex + 1 );
	    String s = uri.substring( 0, iIndex );
	    iIndex = s.lastIndexOf( "/" );
	    String strApp = s.substring( iIndex + 1 );

	    try
	    {
	      nc3.connectWait( "rtmp:/"+strApp+"/"+strInstance );
	    }
	    catch( Exception e )
	    {
	      System.out.println("Communication problem with the core process:"+e);
	    }
	    // Returned even when the connect failed, since that exception is caught and printed above.
	    return "sweet!";
	  }
	
	public Object onResolve(String methodName, Object args[]) throws NoSuchMethodException
	{
		System.out.println("Unimplemented method " + methodName + " called!");
		return null;
	}
	
	public ServiceTest()
	{
		try
		{
			com.lanvadex.fcs.client.SyncNetConnection nc = new com.lanvadex.fcs.client.SyncNetConnection( "service" );
			com.lanvadex.fcs.client.SyncNetConnection nc2 = new com.lanvadex.fcs.client.SyncNetConnection( "service" );
			// Only nc gets this object as its sink; nc2 has none.
			nc.registerSink(this);
			nc.connectWait("rtmp://localhost/registry/fooserve");
			nc2.connectWait("rtmp://localhost/registry/foobar");
			
			Object result = nc.callWait("Hello", "World");
			System.out.println("server call Hello( World ) returned " + result);
			
			result = nc.callWait("GoodBye", "World");
			System.out.println("server call GoodBye( World ) returned " + result);
			
			nc.close();
			nc2.close();
		}
		catch (Exception e)
		{
			System.out.println("Communication problem with the real-time server:" + e);
		}
	}
	
	public static void main(String[] args)
	{
		new ServiceTest();
	}
}
