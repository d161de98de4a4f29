/*
 * Holds the state the extension functions share: a lazily built camera preview inside an
 * absolute-position container, the current RTMP publisher with its publishing flag, and the pod's
 * position, size and visibility values. getCameraContainer builds the container on first use
 * through getCameraView, which creates the camera wrapper and the preview once each.
 * startPublishing and endPublishing create and drop the publisher and keep the flag in step.
 * getFunctions exposes the callable functions to the runtime by name.
 */
package com.adobe.ane.h264videopublish.extension.context;

import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.adobe.ane.h264videopublish.camera.CameraWrapper;
import com.adobe.ane.h264videopublish.extension.function.EndPublishingFunction;
import com.adobe.ane.h264videopublish.extension.function.HidePodFunction;
import com.adobe.ane.h264videopublish.extension.function.PauseCameraFunction;
import com.adobe.ane.h264videopublish.extension.function.SetEncoderParameters;
import com.adobe.ane.h264videopublish.extension.function.SetPositionFunction;
import com.adobe.ane.h264videopublish.extension.function.ShowPodFunction;
import com.adobe.ane.h264videopublish.extension.function.StartPublishFunction;
import com.adobe.ane.h264videopublish.extension.function.ToggleCameraFunction;
import com.adobe.ane.h264videopublish.preview.CameraPreview;
import com.adobe.ane.h264videopublish.rtmp.RTMPStreamPublisher;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class H264PublishContext extends FREContext {
    private ViewGroup container = null;
    private AbsoluteLayout.LayoutParams layoutParams;

    /**
     * Default pod rectangle, read only when getCameraContainer first builds the container: left
     * 100, top 100, 500 by 500 pixels.
     */
    private int x = 100;
    private int y = 100;
    private int width = 500;
    private int height = 500;

    /**
     * Returns child 0 of the activity's android.R.id.content view.
     */
    public ViewGroup getRootContainer(){
        ViewGroup contentView = (ViewGroup)getActivity().findViewById(android.R.id.content);
        return (ViewGroup)contentView.getChildAt(0);
    }
    /**
     * Set by startPublishing and cleared by endPublishing; setPublishing changes it without
     * touching the publisher.
     */
    private boolean publishing;
    private boolean visible;

    private CameraWrapper cameraWrapper;
    private CameraPreview cameraPreview;
    private RTMPStreamPublisher rtmpStreamPublisher;

    /**
     * Builds the container once, with the preview placed at x, y and sized width by height; later
     * calls return the same container, so the setters below don't move it.
     */
    public ViewGroup getCameraContainer(){
        if(container == null) {
            layoutParams = new AbsoluteLayout.LayoutParams(x, y,  width,  height);

            container = new AbsoluteLayout(getActivity());
            container.addView(getCameraView(),layoutParams);
        }

        return container;
    }

    public CameraPreview getCameraView(){
        System.out.println("Hello, in getCameraView");
        System.out.println("Hello, cameraWrapper value"+ ((cameraWrapper == null)?"false":"true"));
        // The first call opens the front-facing camera, and later calls keep that wrapper.
        if(cameraWrapper == null) {
            cameraWrapper = CameraWrapper.getInstance(Camera.CameraInfo.CAMERA_FACING_FRONT, getActivity());
        }
        // The preview binds to the wrapper's camera when it is created and is not rebuilt here.
        if(cameraPreview == null) {
            cameraPreview = new CameraPreview(getActivity(), cameraWrapper.getCamera());
        }
        return cameraPreview;
    }

    /**
     * Needs getCameraView to have run first, since cameraWrapper is null until then.
     */
    public void toggleCamera(){
        cameraWrapper.toggleCamera();
    }

    public void startPublishing(String url, String userName, String password, String videoName ){
        rtmpStreamPublisher = new RTMPStreamPublisher(url, userName, password, videoName);
        publishing = true;
    }
    /**
     * Needs a prior startPublishing, because the publisher is null otherwise;
     * EndPublishingFunction checks isPublishing before calling this.
     */
    public void endPublishing(){
        rtmpStreamPublisher.endPublishing();
        rtmpStreamPublisher = null;
        publishing = false;
    }

    /**
     * Maps each runtime function name to a handler; togglePause goes to PauseCameraFunction and
     * stopPublishing to EndPublishingFunction. Every call builds a new map with new instances.
     */
    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("startPublishing", new StartPublishFunction());
        functions.put("stopPublishing", new EndPublishingFunction());
        functions.put("toggleCamera", new ToggleCameraFunction());
        functions.put("showPod", new ShowPodFunction());
        functions.put("hidePod", new HidePodFunction());
        functions.put("setPosition", new SetPositionFunction());
        functions.put("togglePause", new PauseCameraFunction());
        functions.put("setEncoderParameters", new SetEncoderParameters());
        return functions;
    }

    @Override
    public void dispose() {

    }


    public AbsoluteLayout.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    /**
     * Only stores the params and doesn't apply them to the container view.
     */
    public void setLayoutParams(AbsoluteLayout.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }

    public boolean isPublishing() {
        return publishing;
    }

    public void setPublishing(boolean publishing) {
        this.publishing = publishing;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
