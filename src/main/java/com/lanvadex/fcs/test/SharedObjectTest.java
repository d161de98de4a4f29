/*
 * Manual shared-object run: connects to a local server, obtains the remote shared object foo for
 * that connection's URI, sets two properties after a three-second pause and reads them back. It
 * then waits ten minutes before closing the object and the connection. It is the sink for status,
 * remote-call, message and sync callbacks and prints each one. onResolve prints the name and
 * argument types and always throws NoSuchMethodException.
 */
package com.lanvadex.fcs.test;

import com.lanvadex.fcs.common.Message;
import com.lanvadex.fcs.shared.TCJavaSerializer;

public class SharedObjectTest
implements com.lanvadex.fcs.common.OnStatusHandler,
           com.lanvadex.fcs.common.OnRemoteCallHandler,
           com.lanvadex.fcs.common.OnMessageHandler,
           com.lanvadex.fcs.common.OnSyncHandler
{
 public void onStatus(com.lanvadex.fcs.common.StatusInfo sinfo)
 {
  System.out.println(sinfo);
 }
 
 public Object onResolve(String methodName, Object args[]) throws NoSuchMethodException
 {
  System.out.println("onResolve: " + methodName);
  
  // Every argument must be non-null, since getClass() is called on each one.
  for (int i=0; i < args.length; ++i)
  {
   System.out.println(args[i] + " (" + args[i].getClass() + ")");
  }
  
  throw new NoSuchMethodException();
 }
 
 public boolean onMessage(com.lanvadex.fcs.common.Message message)
 { return false; }
 
 /**
  * Only audio, video, data and command messages are printed. Other messages pass without output.
  */
 public void onUnhandledMessage(com.lanvadex.fcs.common.Message message)
 {
  switch (message.getType())
  {
   case Message.TYPE_AUDIO:
    System.out.println("Audio Message: time - " + message.getTime() + ", " + message.getData().length + " bytes.");
    break;
   case Message.TYPE_VIDEO:
    System.out.println("Video Message: time - " + message.getTime() + ", " + message.getData().length + " bytes.");
    break;
   case Message.TYPE_DATA:
   {
    System.out.println("Data Message: time - " + message.getTime() + ", " + message.getData().length + " bytes.");
    Object arg;
    // Built over the whole payload array, with its full length passed in.
    TCJavaSerializer serializer = new TCJavaSerializer(message.getData(), message.getData().length, 0);
    for (;;)
    {
     arg = serializer.GetVar(false);
     // Stops only when GetVar returns the END_MARKER object itself, compared by reference.
     if (arg == com.lanvadex.fcs.shared.TCJavaSerializer.END_MARKER)
      break;
     System.out.println("\t" + arg);
    }
    break;
   }
   case Message.TYPE_COMMAND:
   {
    System.out.println("Command Message: time - " + message.getTime() + ", " + message.getData().length + " bytes.");
    // Assumes a command message is a TCMessage. Otherwise the cast throws ClassCastException.
    com.lanvadex.fcs.shared.TCCommand cmdObj = new com.lanvadex.fcs.shared.TCCommand((com.lanvadex.fcs.shared.TCMessage)message, 0);
    System.out.println("\tmethod = " + cmdObj.getMethodName());
    System.out.println("\ttrxid = " + cmdObj.getTrxID());
    System.out.println("\tcmdData = " + cmdObj.getCmdData());
    System.out.println("\tnumArgs = " + cmdObj.getNumArgs());
    System.out.println("\targ0 = " + cmdObj.getArg(0));
    break;
   }
  }
 }
 
 public void onSync(java.util.List<Object> events)
 {
  System.out.println("onSync: " + events.size());
  java.util.Iterator<Object> it = events.iterator();
  while (it.hasNext())
  {
   // Every event in the list must be a SyncInfo, or the cast throws ClassCastException.
   com.lanvadex.fcs.common.SyncInfo si = (com.lanvadex.fcs.common.SyncInfo)it.next();
   System.out.println("\t" + si);
  }
 }
 
 public void test()
 {
  com.lanvadex.fcs.client.NetConnection nc = new com.lanvadex.fcs.client.NetConnection();
  nc.registerSink(this);
  nc.connect("rtmp://localhost/fcsjtest", "SharedObjecTest");
  
  // Requests shared object foo at the connection's URI with the ON_SERVER_ONLY option.
  com.lanvadex.fcs.client.SharedObject so = com.lanvadex.fcs.client.SharedObject.getRemote("foo", nc.getURI(), com.lanvadex.fcs.client.SharedObject.ON_SERVER_ONLY);
  so.registerSink(this);
  so.connect(nc);
  
  // The 3000 ms pause gives the object time to connect before properties are set.
  try {Thread.sleep(3000);} catch (Exception e) {}
  
  so.setProperty("prop1", "ABCDEFG");
  so.setProperty("prop2", "UVWXYZ");
  
  // Reads back the two values just set, printing what getProperty returns for each.
  System.out.println("prop1 -> " + so.getProperty("prop1"));
  System.out.println("prop2 -> " + so.getProperty("prop2"));
  
  // 600 * 1000 ms keeps the object and the connection open for ten minutes, so sync and message
  // callbacks can print before close.
  try {Thread.sleep(600 * 1000);} catch (Exception e) {}
  
  so.close();
  System.out.println("Closed " + so);
  
  nc.close();
 }

 public static void main(String[] args) throws Exception
 {
  (new SharedObjectTest()).test();
 }
}
