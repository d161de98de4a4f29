/*
 * Manual client run that connects to a local server, registers itself as the sink for status,
 * remote-call and message callbacks, and prints what arrives. test() calls method0 on the server
 * with a ResultHandler, plays one stream, publishes another and sends three foo messages a second
 * apart. It then waits ten minutes so callbacks can arrive before close. onResolve prints the
 * method name and argument types, then always throws NoSuchMethodException.
 */
package com.lanvadex.fcs.test;

import com.lanvadex.fcs.common.Message;
import com.lanvadex.fcs.shared.TCJavaSerializer;

public class CallTest
implements com.lanvadex.fcs.common.OnStatusHandler,
           com.lanvadex.fcs.common.OnRemoteCallHandler,
           com.lanvadex.fcs.common.OnMessageHandler
{
 public void onStatus(com.lanvadex.fcs.common.StatusInfo sinfo)
 {
  System.out.println(sinfo);
 }
 
 public Object method0(String str)
 {
  System.out.println("method0");
  System.out.println("\tstr = " + str);
  return null;
 }
 
 /**
  * strs must be non-null, since its length is read; each element is printed on its own line.
  */
 public Object method1(String str, Object strs[])
 {
  System.out.println("method1");
  System.out.println("\tstr = " + str);
  System.out.println("\tstrs = ");
  for (int i = 0; i < strs.length; ++i)
   System.out.println("\t\t" + strs[i]);
  
  return null;
 }
 
 public void method2(Object arg0, Object arg1)
 {
  System.out.println("method2( " + arg0 + ", " + arg1 + " )");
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
  * Only audio, video, data and command messages are printed. Any other message is ignored without output.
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
     // The loop stops only when GetVar returns the END_MARKER object itself, compared by
     // reference; every other value, null included, is printed.
     if (arg == com.lanvadex.fcs.shared.TCJavaSerializer.END_MARKER)
      break;
     System.out.println("\t" + arg);
    }
    break;
   }
   case Message.TYPE_COMMAND:
   {
    System.out.println("Command Message: time - " + message.getTime() + ", " + message.getData().length + " bytes.");
    // The cast assumes a command message is a TCMessage. Any other implementation throws
    // ClassCastException.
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
 
 public void test()
 {
  com.lanvadex.fcs.client.NetConnection nc = new com.lanvadex.fcs.client.NetConnection();
  nc.registerSink(this);
  nc.connect("rtmp://localhost/fcsjtest", "CallTest");
  
  // The handler is labelled with the method name, so its printed result says which call it
  // answers.
  nc.call("method0", new ResultHandler("method0"), "Hello World!");

  com.lanvadex.fcs.client.NetStream ns = new com.lanvadex.fcs.client.NetStream(nc);
  ns.registerSink(this);
  ns.receive(9, false);
  ns.play("clip0");
  
  com.lanvadex.fcs.client.NetStream ns1 = new com.lanvadex.fcs.client.NetStream(nc);
  ns1.registerSink(this);
  ns1.publish("live1", "live");
  
  // Each 1000 ms pause spaces the three sends a second apart once publishing has started.
  try {Thread.sleep(1000);} catch (Exception e) {}
  ns1.send("foo", new Object[] { "bar", "baz" });
  
  try {Thread.sleep(1000);} catch (Exception e) {}
  ns1.send("foo", new Object[] { "bar1", "baz1" });
  
  try {Thread.sleep(1000);} catch (Exception e) {}
  ns1.send("foo", new Object[] { "bar2", "baz2" });
  
  // 600 * 1000 ms is 600000 ms, or ten minutes, during which the connection stays open for
  // incoming callbacks before close.
  try {Thread.sleep(600 * 1000);} catch (Exception e) {}
  
  nc.close();
 }
 
 /**
  * Result sink for one call: prints status as it comes, and prints the returned value prefixed by
  * the method name given at construction.
  */
 public class ResultHandler
 implements com.lanvadex.fcs.common.OnResultHandler
 {
  String _methodName;
  
  public ResultHandler(String methodName)
  { _methodName = methodName; }
  
  public void onStatus(com.lanvadex.fcs.common.StatusInfo sinfo)
  { System.out.println(sinfo); }
  
  public void onResult(Object result)
  {
   System.out.println(_methodName + " returned " + result);
  }
 }
  
 public static void main(String[] args) throws Exception
 {
  (new CallTest()).test();
 }
}
