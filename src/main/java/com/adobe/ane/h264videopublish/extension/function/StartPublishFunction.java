/*
 * Starts RTMP publishing from four string arguments in the order url, video name, user name,
 * password, passes them to startPublishing in that method's own order, and then tells the
 * container that publishing has started.
 */
package com.adobe.ane.h264videopublish.extension.function;

import android.util.Log;

import com.adobe.ane.h264videopublish.extension.H264PublishExtension;
import com.adobe.ane.h264videopublish.preview.CameraContainer;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;

public class StartPublishFunction implements FREFunction {

    private static final String TAG = "StartPublishingFunction";


    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // Because of these empty defaults, a failed read still starts publishing. Each value not
        // yet read stays empty, so with no arguments all four strings are empty.
        String url = "";
        String videoName = "";
        String userName = "";
        String password = "";
        try{
            System.out.println("Hello, I am in Start Publish Method");
            url = args[0].getAsString();
            videoName = args[1].getAsString();
            userName = args[2].getAsString();
            password = args[3].getAsString();
        }catch (FRETypeMismatchException e){
            Log.e(TAG, "Invalid arguments for setPosition method:"+e.getMessage());
        }catch (Exception e){
            Log.e(TAG, "An error occurred in setPosition method:"+e.getMessage());
        }
        // Publishing starts and the flag is set whether or not the argument reads succeeded.
        H264PublishExtension.context.startPublishing(url, userName, password, videoName);
		CameraContainer.getInstance(H264PublishExtension.context.getActivity()).publishingStarted(true);
        return null;
    }

}
