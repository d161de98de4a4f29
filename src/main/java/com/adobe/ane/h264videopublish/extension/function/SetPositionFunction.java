/*
 * Reads x, y, width and height from the first four arguments and passes them to the container's
 * setPosition.
 */
package com.adobe.ane.h264videopublish.extension.function;

import android.util.Log;

import com.adobe.ane.h264videopublish.extension.H264PublishExtension;
import com.adobe.ane.h264videopublish.preview.CameraContainer;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;

/**
 * Moves and resizes the pod that showPod shows; CameraContainer keeps its position.
 */
public class SetPositionFunction implements FREFunction {

    private static final String TAG = "SetPositionFunction";
    /**
     * The values are kept in fields, so they persist between calls on the same instance.
     */
    private int x;
    private int y;
    private int width;
    private int height;


    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try{
            x = args[0].getAsInt();
            y = args[1].getAsInt();
            width = args[2].getAsInt();
            height = args[3].getAsInt();
        }catch (FRETypeMismatchException e){
            Log.e(TAG, "Invalid arguments for setPosition method:"+e.getMessage());
        }catch (Exception e){
            Log.e(TAG, "An error occurred in setPosition method:"+e.getMessage());
        }
        // This runs even when a read failed. Values read before the failure are new, and the rest
        // keep those from the previous call, or 0 on the first call. For example, if args[2] is
        // bad, x and y change while width and height stay as they were.
        CameraContainer.getInstance(H264PublishExtension.context.getActivity()).setPosition(x, y, width, height);
        return null;
    }

}
