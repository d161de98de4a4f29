/*
 * Drives the H.264 publishing extension under Robolectric the way the host runtime would:
 * HostExample loads it into an activity with test cameras, calls its functions by name and pushes
 * camera frames, while the tests watch the preview TextureView, the static CameraWrapper state and
 * the encoder. start fills the activity and context fields that pod and the calls rely on, so it
 * runs before them. The publishing test runs a local MediaServer and a NetStream player whose
 * Player sink collects the FLV video tags the extension sends, then checks their bytes, pausing
 * and camera switching.
 */
package com.adobe.ane.h264videopublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.ane.h264videopublish.camera.CameraWrapper;
import com.adobe.ane.h264videopublish.encode.VideoEncoder;
import com.adobe.ane.h264videopublish.extension.H264PublishExtension;
import com.adobe.ane.h264videopublish.preview.CameraContainer;
import com.adobe.ane.h264videopublish.rtmp.RTMPConnection;
import com.adobe.ane.h264videopublish.rtmp.RTMPStreamPublisher;
import com.adobe.fre.FREContext;
import com.lanvadex.fcs.client.NetStream;
import com.lanvadex.fcs.client.SyncNetConnection;
import com.lanvadex.fcs.common.Message;
import com.lanvadex.fcs.common.OnMessageHandler;

import hostexample.HostExample;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import rtmpserver.MediaServer;

/** The H.264 extension as the runtime calls it, with the cameras, frames and encoder of the device. */
@RunWith(RobolectricTestRunner.class)
public class H264PublishTest
{
    /** A player's sink: the video messages of the stream. */
    public static class Player implements OnMessageHandler
    {
        /**
         * A copy-on-write list lets await read the size on the test thread while the stream adds
         * messages from its own side.
         */
        final List<Message> video = new CopyOnWriteArrayList<Message>();

        /**
         * Keeps only video messages and returns false, so each message counts as unhandled and
         * goes on to the empty onUnhandledMessage.
         */
        public boolean onMessage(Message m)
        {
            if (m.getType() == Message.TYPE_VIDEO)
                video.add(m);
            return false;
        }

        public void onUnhandledMessage(Message m)
        {
        }
    }

    Activity activity;
    FREContext context;

    /**
     * Builds a set-up activity, registers cameras through HostExample.cameras and loads the
     * extension with a listener that ignores events; the activity and context fields it fills are
     * used by pod and by every later call.
     */
    FREContext start() throws Exception
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HostExample.cameras(activity);
        context = HostExample.load(H264PublishExtension.class.getName(), activity, (c, l) -> { });
        return context;
    }

    /**
     * Looks only at the direct children of the content view; null means no pod is shown, as after
     * hidePod(false).
     */
    TextureView pod()
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextureView)
                return (TextureView) content.getChildAt(i);
        }
        return null;
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 s, letting HostExample idle between
     * checks; the final assertTrue fails the test if the condition never held.
     */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            HostExample.idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void podShowsMovesHidesAndTearsDown() throws Exception
    {
        start();
        HostExample.call(context, "showPod", 0, 0, 320, 240);
        TextureView pod = pod();
        assertNotNull(pod);
        assertNotNull(HostExample.button(activity, "switch_camera"));
        // Showing the pod a second time reuses the TextureView already added rather than adding
        // another.
        HostExample.call(context, "showPod", 0, 0, 320, 240);
        assertSame(pod, pod());
        Camera front = CameraWrapper.getCamera();
        // Asking for the facing that is already open keeps the same Camera object; toggleCamera
        // then releases it and opens the back camera.
        CameraWrapper.getInstance(Camera.CameraInfo.CAMERA_FACING_FRONT, activity);
        assertSame(front, CameraWrapper.getCamera());
        CameraWrapper.toggleCamera();
        assertTrue(shadowOf(front).isReleased());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraWrapper.getCameraFacing());
        assertNotNull(CameraWrapper.getCamera());

        // setPosition maps its four numbers onto the pod's left margin, top margin, width and
        // height, as the assertions below check.
        HostExample.call(context, "setPosition", 10, 20, 160, 120);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pod.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(160, params.width);
        assertEquals(120, params.height);
        // A first argument that is not a number changes nothing, so the width stays 160.
        HostExample.call(context, "setPosition", "x", 0, 0, 0);
        assertEquals(160, pod.getLayoutParams().width);

        // Hiding with true only makes the pod invisible; the camera stays open.
        HostExample.call(context, "hidePod", true);
        assertEquals(View.INVISIBLE, pod.getVisibility());
        Camera camera = CameraWrapper.getCamera();
        assertFalse(shadowOf(camera).isReleased());
        // The private encoder is read before the teardown so that its codec can still be checked
        // once hidePod(false) has run.
        Field field = CameraContainer.class.getDeclaredField("videoEncoder");
        field.setAccessible(true);
        VideoEncoder encoder = (VideoEncoder) field.get(CameraContainer.getInstance(activity));
        // Hiding with false removes the pod, releases the camera and leaves the encoder with no
        // codec.
        HostExample.call(context, "hidePod", false);
        assertNull(pod());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(encoder.getCodec());
    }

    @Test
    public void aDeviceWithOneCameraHasNoSwitchButtonAndTwoFrontCamerasOpenOne() throws Exception
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HostExample.cameras(activity);
        // Replaces the cameras registered by HostExample.cameras with a single front camera at id
        // 0, before the extension is loaded and the pod shown.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        context = HostExample.load(H264PublishExtension.class.getName(), activity, (c, l) -> { });
        HostExample.call(context, "showPod", 0, 0, 320, 240);
        // With one camera there is no switch button; after pausing and tearing down, no pause
        // button remains either.
        assertNull(HostExample.button(activity, "switch_camera"));
        HostExample.call(context, "togglePause");
        HostExample.call(context, "hidePod", false);
        assertNull(HostExample.button(activity, "pause_camera"));

        // With two front cameras, asking for the front facing opens id 0, the first match.
        ShadowCamera.addCameraInfo(1, front);
        CameraWrapper.getInstance(Camera.CameraInfo.CAMERA_FACING_FRONT, activity);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // CameraWrapper holds its camera statically, so the camera opened here is released.
        CameraWrapper.releaseCamera();
    }

    @Test
    public void nothingIsPublishedWhenTheConnectionFails() throws Exception
    {
        // Nothing listens on port 1, so the connection fails; after about 2 s of idling the
        // publisher still has no NetStream.
        RTMPStreamPublisher publisher = new RTMPStreamPublisher("rtmp://localhost:1/h264", "user", "password", "cam");
        for (int i = 0; i < 40; i++) {
            HostExample.idle();
            Thread.sleep(50);
        }
        assertNull(publisher.getNetStream());
    }

    @Test
    public void framesArePublishedAsFlvVideoTagsWhilePublishing() throws Exception
    {
        MediaServer server = new MediaServer();
        // Port 0 takes any free loopback port, which the URL below then names.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        server.listen(socket, false);
        String url = "rtmp://localhost:" + socket.getLocalPort() + "/h264";
        // The player plays cam before the extension starts publishing, so the first video message
        // it collects is the one checked as the header.
        SyncNetConnection nc = new SyncNetConnection();
        nc.connectWait(url);
        NetStream stream = new NetStream(nc);
        Player player = new Player();
        stream.registerSink(player);
        stream.play("cam");

        start();
        // The three numbers land in the encoder's static frame rate, bit rate and I-frame
        // interval.
        HostExample.call(context, "setEncoderParameters", 20, 100000, 3);
        assertEquals(20, VideoEncoder.FRAME_RATE);
        assertEquals(100000, VideoEncoder.BIT_RATE);
        assertEquals(3, VideoEncoder.IFRAME_INTERVAL);
        HostExample.call(context, "showPod", 0, 0, 320, 240);
        HostExample.surfaceAvailable(activity);
        HostExample.call(context, "startPublishing", url, "cam", "user", "password");
        // The connection is already up when startPublishing returns.
        assertTrue(RTMPConnection.getInstance().isConnected());
        for (int i = 0; i < 20; i++) {
            HostExample.idle();
            Thread.sleep(50);
        }
        // Four single frames 100 ms apart give the four video messages awaited below.
        for (int i = 0; i < 4; i++) {
            HostExample.frames(1);
            Thread.sleep(100);
        }
        await(() -> player.video.size() == 4);
        // FLV video tag: 0x17 is keyframe with codec 7 (AVC), byte 1 value 0 marks the sequence
        // header, and from byte 5 the decoder configuration starts with version 1 and profile 0x42
        // (66, Baseline).
        byte[] header = player.video.get(0).getData();
        assertEquals(0x17, header[0]);
        assertEquals(0, header[1]);
        assertEquals(1, header[5]);
        assertEquals(0x42, header[6]);
        // Byte 1 value 1 marks a NAL unit; bytes 5 to 8 hold its length and byte 9 its header,
        // 0x65 being nal_unit_type 5, an IDR slice.
        byte[] idr = player.video.get(1).getData();
        assertEquals(0x17, idr[0]);
        assertEquals(1, idr[1]);
        assertEquals(0x65, idr[9]);
        // 0x27 is frame type 2, an inter frame, with codec 7.
        byte[] inter = player.video.get(3).getData();
        assertEquals(0x27, inter[0]);
        assertEquals(1, inter[1]);
        // frames 100 ms apart are stamped about 0.1 s apart
        double delta = player.video.get(3).getTime() - player.video.get(2).getTime();
        assertTrue("seconds between frames: " + delta, delta > 0 && delta < 1);

        // Pausing shows the pause button; frames sent while paused, even across a camera switch,
        // must add no video message, so after 300 ms the count is still 4.
        HostExample.call(context, "togglePause");
        assertNotNull(HostExample.button(activity, "pause_camera"));
        HostExample.frames(2);
        // Switching while paused moves to the back camera and keeps the pause button.
        HostExample.button(activity, "switch_camera").performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraWrapper.getCameraFacing());
        assertNotNull(HostExample.button(activity, "pause_camera"));
        HostExample.surfaceAvailable(activity);
        HostExample.frames(2);
        Thread.sleep(300);
        assertEquals(4, player.video.size());
        // After resuming, three frames give three messages and the first of them, index 4, is
        // again a sequence header with byte 1 equal to 0.
        HostExample.call(context, "togglePause");
        assertNull(HostExample.button(activity, "pause_camera"));
        HostExample.frames(3);
        await(() -> player.video.size() == 7);
        assertEquals(0, player.video.get(4).getData()[1]);

        // Stopping publishing closes the connection and removes the pod.
        HostExample.call(context, "stopPublishing");
        await(() -> !RTMPConnection.getInstance().isConnected());
        assertNull(pod());
        nc.close();
        server.stop();
    }
}
