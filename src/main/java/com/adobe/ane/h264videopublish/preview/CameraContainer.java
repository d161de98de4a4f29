/*
 * Shows a camera preview on a TextureView laid over the activity, passes its frames to a video
 * encoder, and overlays a switch-camera button and a pause marker. initialize() must run before
 * addView(), because addView() attaches the view that initialize() creates. setFreContext must
 * also be called before addView(), which uses that context to look up its drawables. Once the
 * view's surface exists, the texture listener binds the camera preview to it. cleanUp() clears the
 * shared instance, so the switch button rebuilds a new container that reads the static facing
 * flag; the values from setPosition drive every layout.
 */
package com.adobe.ane.h264videopublish.preview;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adobe.ane.h264videopublish.callback.CameraPreviewCallback;
import com.adobe.ane.h264videopublish.camera.CameraWrapper;
import com.adobe.ane.h264videopublish.encode.VideoEncoder;
import com.adobe.ane.h264videopublish.extension.H264PublishExtension;
import com.adobe.fre.FREContext;

import java.io.IOException;

public class CameraContainer {
	/**
	 * The instance returned by getInstance; cleanUp() sets it to null, so the next getInstance
	 * call builds a new container.
	 */
	private static CameraContainer cameraContainer;
	
	private Activity context;
	private TextureView mTextureView;
	private CameraWrapper cameraWrapper;
	private VideoEncoder videoEncoder;
	
	private CameraPreviewCallback previewCallback;
	private ImageView imageButton;
	private ImageView pauseButton;
	private FREContext freContext;
	/**
	 * Static, so the chosen facing survives when the container is discarded and rebuilt on a
	 * camera switch; it starts on the front camera.
	 */
	private static int cameraState = Camera.CameraInfo.CAMERA_FACING_FRONT;
	private boolean paused;
	private int x, y, width, height;
	private CameraContainer(Activity context){
		this.context = context;
	}
	/**
	 * The activity is used only when no instance exists; later calls return the existing container
	 * and ignore the argument.
	 */
	public static CameraContainer getInstance(Activity context){
		if(cameraContainer==null){
			cameraContainer = new CameraContainer(context);
		}
		return cameraContainer;
	}
	
	public void initialize(){
		//camera wrapper is custom wrapper for android.hardware.Camera
		mTextureView = new TextureView(context);
		cameraWrapper = CameraWrapper.getInstance(cameraState,context);
		
		// The encoder is sized from the camera's preview size, so a 640x480 preview gives a
		// 640x480 encoder, and the preview callback feeds frames to that encoder.
		int previewWidth = cameraWrapper.getCameraParameters().getPreviewSize().width;
		int previewHeight = cameraWrapper.getCameraParameters().getPreviewSize().height;
		
		videoEncoder = new VideoEncoder(previewWidth,previewHeight);
		
		
		previewCallback = new CameraPreviewCallback(videoEncoder,cameraWrapper.getCamera());
		
		mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			// Sizes the view to the surface's dimensions at the stored x,y. It then attaches the
			// texture and the frame callback before starting the preview, because the preview
			// needs a target first; a failure to set the texture is ignored.
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface,
					int width, int height) {

				Camera.Size cameraSize = cameraWrapper.getCamera().getParameters().getPreviewSize();
				
				
				FrameLayout.LayoutParams layoutFrame = new FrameLayout.LayoutParams(width,height);
				
				layoutFrame.leftMargin = CameraContainer.this.x;
				layoutFrame.topMargin = CameraContainer.this.y;
				
				mTextureView.setLayoutParams(layoutFrame);
				
				try {
					cameraWrapper.getCamera().setPreviewTexture(surface);
				} catch (IOException ioe) {}

				
				cameraWrapper.getCamera().setPreviewCallback(previewCallback);
				
				
				cameraWrapper.getCamera().startPreview();
				

				
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
					int width, int height) {}
			
			// Stops the preview before removing the frame callback, so no frame reaches the
			// encoder after the surface is gone; returning true lets the view release the surface
			// texture.
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				
				cameraWrapper.getCamera().stopPreview();
				cameraWrapper.getCamera().setPreviewCallback(null);
			
				return true;
			}
			
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
		});
		

	}
	
	public void addView(){
		context.addContentView(mTextureView, new AbsoluteLayout.LayoutParams(width,height,x,y));
		
		// The 120x120 switch button sits 120 pixels in from the preview's right edge and 20 below
		// its top, so x=0, width=640 puts it at left 520, top 20.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120,120);
		params.leftMargin = CameraContainer.this.x + width - 120;
		params.topMargin = CameraContainer.this.y + 20;
		
		imageButton = new ImageView(context);
		
		int resId = freContext.getResourceId("drawable.switch_camera");
		
		Drawable drawable = context.getResources().getDrawable(resId);
		
		imageButton.setImageDrawable(drawable);
		
		imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// The pause marker is built here but attached only by togglePauseCamera().
		pauseButton = new ImageView(context);
		
		resId = freContext.getResourceId("drawable.pause_camera");
		
		drawable = context.getResources().getDrawable(resId);
		
		pauseButton.setImageDrawable(drawable);
		
		pauseButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		
		imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read before cleanUp(), which resets paused to false.
				boolean isPaused = paused;
				
				// Flips the static facing first, so initialize() on the rebuilt container opens
				// the other camera.
				cameraContainer.toggleCamera();
				cameraContainer.cleanUp();
				cameraWrapper.releaseCamera();
				videoEncoder.releaseEncoder();
				
				// Kept in a local because the rebuilt container needs it before addView() resolves
				// its drawables.
				FREContext coreContext = freContext;
	
				// cleanUp() cleared the singleton, so this call builds a new container, positioned
				// at the old container's x, y and size.
				cameraContainer = CameraContainer.getInstance(context);
				
				cameraContainer.setPosition(x, y, width, height);
				
				cameraContainer.initialize();
				cameraContainer.setFreContext(coreContext);
				cameraContainer.addView();
				
				// While publishing, carries the pause state and the publish flag over to the new
				// preview callback.
				if(H264PublishExtension.context.isPublishing()){
					if(isPaused)
						cameraContainer.togglePauseCamera();
					cameraContainer.publishingStarted(true);
				}
					
				
			}
		});
		
		
		// The switch button is attached only when a front camera is available.
		if(cameraWrapper.frontCameraAvailable)
			((ViewGroup)mTextureView.getParent()).addView(imageButton,params);
	}
	
	/**
	 * Exceptions are printed and swallowed. The switch button is removed only when it was attached
	 * (a front camera exists), the pause button only when paused, since it is attached only then.
	 * The encoder is released.
	 */
	public void cleanUp(){
		try {
			if(videoEncoder!=null)
				videoEncoder.releaseEncoder();
			
			if(mTextureView!=null){
				ViewGroup container = (ViewGroup)mTextureView.getParent();
				container.removeView(mTextureView);
			}
			
			if(imageButton!=null && imageButton.getParent()!=null){
				ViewGroup container = (ViewGroup)imageButton.getParent();
				container.removeView(imageButton);	
			}
			
			if(paused){
				ViewGroup container = (ViewGroup)pauseButton.getParent();
				container.removeView(pauseButton);	
			}
			
			paused = false;
			mTextureView = null;
			cameraContainer = null;
			
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	//set visibility of both textureview and the layout view
	public void setVisibility(int visibility){
		if(mTextureView!=null){
			mTextureView.setVisibility(visibility);
			mTextureView.bringToFront();
		}

	if(imageButton!=null){
		imageButton.setVisibility(visibility);
		imageButton.bringToFront();
	}
		

		// The pause marker is attached only while paused, so only then is it shown or hidden.
		if(paused){
			pauseButton.setVisibility(visibility);
		}
	}
	
	public CameraWrapper getCameraWrapper(){
		return this.cameraWrapper;
	}
	
	public void setCameraWrapper(CameraWrapper cameraWrapper){
		this.cameraWrapper = cameraWrapper;
	} 

	public void setPosition(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// A pod already shown moves at once.
		if(mTextureView!=null){
			FrameLayout.LayoutParams layoutFrame = new FrameLayout.LayoutParams(width,height);
			layoutFrame.leftMargin = x;
			layoutFrame.topMargin = y;
			mTextureView.setLayoutParams(layoutFrame);
		}
	}
	
	public void publishingStarted(boolean publishing){
		previewCallback.setPublishData(publishing);
	}
	

	
	/**
	 * Flips the pause flag. While paused it shows the marker 20 pixels in from the preview's
	 * top-left corner; on resume it removes the marker. It then forwards the toggle to the preview
	 * callback. It requires addView() to have attached the preview.
	 */
	public void togglePauseCamera(){
		this.paused = !this.paused;
		
		if(paused){
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120,120);
			params.leftMargin = CameraContainer.this.x + 20;
			params.topMargin = CameraContainer.this.y + 20;
			
			((ViewGroup)mTextureView.getParent()).addView(pauseButton,params);
			
		} else {
			((ViewGroup)mTextureView.getParent()).removeView(pauseButton);			
		}
		
		previewCallback.togglePauseCamera();
	}
	
	public void toggleCamera(){
		// Only flips the static flag; the new facing takes effect when initialize() next opens the
		// camera.
		cameraContainer.cameraState = 
				cameraContainer.cameraState == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK :
					Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public static void releaseCamera(){
		CameraWrapper.releaseCamera();
	}
	
	//restarts the camera preview on the texture view
	public void startCameraPreviewWhenInvisible(){
		System.out.println("Updated called when invisible");
		
		Camera.Size cameraSize = cameraWrapper.getCamera().getParameters().getPreviewSize();
		
		// Unlike the surface callback, this uses the stored width and height rather than the
		// surface size, and reuses the view's existing surface texture.
		FrameLayout.LayoutParams layoutFrame = new FrameLayout.LayoutParams(width,height);
		
		layoutFrame.leftMargin = CameraContainer.this.x;
		layoutFrame.topMargin = CameraContainer.this.y;
		
		mTextureView.setLayoutParams(layoutFrame);
		
		try {
			mTextureView.setVisibility(View.VISIBLE);
			cameraWrapper.getCamera().setPreviewTexture(mTextureView.getSurfaceTexture());
		} catch (IOException ioe) {}

		cameraWrapper.getCamera().setPreviewCallback(previewCallback);

		cameraWrapper.getCamera().startPreview();
	}

	public void setFreContext(FREContext freContext) {
		this.freContext = freContext;
	}
	
}
