/*
 * Manual blocking-connection run: connects to a local admin endpoint with two further string
 * arguments, calls getIOStats, prints its result and closes.
 */
package com.lanvadex.fcs.test;

public class SyncNCTest
implements com.lanvadex.fcs.common.OnStatusHandler,
           com.lanvadex.fcs.common.OnRemoteCallHandler
{
 public void onStatus(com.lanvadex.fcs.common.StatusInfo sinfo)
 {
  System.out.println(sinfo);
 }
 
 public Object onResolve(String methodName, Object args[]) throws NoSuchMethodException
 {
  System.out.println("onResolve: " + methodName);
  
  for (int i=0; i < args.length; ++i)
  {
   // A null argument prints as null with a null class, instead of throwing.
   System.out.println(args[i] + " (" + (args[i] == null ? null : args[i].getClass()) + ")");
  }
  
  throw new NoSuchMethodException();
 }
 
 public void test()
 {
  try
  {
   com.lanvadex.fcs.client.SyncNetConnection nc = new com.lanvadex.fcs.client.SyncNetConnection();
   nc.registerSink(this);
   System.out.println("Before nc connect");
   nc.connectWait("rtmp://localhost:1111/admin", "admin", "admin");
   System.out.println("Before nc connect");
   System.out.println("Before nc call");
   Object result = nc.callWait("getIOStats");
   System.out.println("after nc call, result: " + result);
   nc.close();
  }
  catch (Exception x)
  {
   // Any failure is printed here; close is skipped if an earlier step threw.
   System.out.println(x);
  }
 }

 public static void main(String[] args) throws Exception
 {
  (new SyncNCTest()).test();
 }
}
