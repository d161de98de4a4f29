/*
 * Entry point of the native extension: createContext builds an H264PublishContext and stores it in
 * the static context field, where the function classes reach the activity and publishing state;
 * dispose clears it.
 */
package com.adobe.ane.h264videopublish.extension;

import com.adobe.ane.h264videopublish.extension.context.H264PublishContext;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class H264PublishExtension implements FREExtension {

    public static H264PublishContext context;

    @Override
    public FREContext createContext(String contextType) {
        System.out.println("In create context method");
        // Each call replaces the stored context, so the functions see only the latest one.
        context = new H264PublishContext();
        return context;
    }

    @Override
    public void dispose() {
        context = null;
    }

    @Override
    public void initialize() {
        System.out.println("In initialize method");
    }

    @Override
    public void finalize(){
        System.out.println("In finalize method");
    }

}
