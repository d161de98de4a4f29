// Host example: the start of the three native extensions. It does the native-extension runtime's
// part (makes the Activity, loads each extension class, calls initialize, createContext and
// getFunctions, calls the functions by name with FREObject arguments, prints their results and
// every status event) and the device's part (SIM number and country, call-state changes,
// cameras, preview frames, the preview surface becoming available, the H.264 encoder stand-in).
// Robolectric is the Android host. Run: mvn test -Dtest=HostExample [-Drtmp.url=rtmp://localhost/fcsjtest]
// with the RTMP server stand-in running for the H.264 part.
package hostexample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.adobe.ane.h264videopublish.camera.CameraWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lanvadex.fcs.client.NetStream;
import com.lanvadex.fcs.client.SyncNetConnection;
import com.lanvadex.fcs.common.Message;
import com.lanvadex.fcs.common.OnMessageHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    static final BiConsumer<String, String> PRINT = (code, level) -> System.out.println("status event: " + code + " " + level);

    /** A player of the published stream, printing each video message's first two bytes. */
    public static class Player implements OnMessageHandler
    {
        public boolean onMessage(Message m)
        {
            if (m.getType() == Message.TYPE_VIDEO)
                System.out.printf("player got video message: 0x%02x 0x%02x, %d bytes%n", m.getData()[0], m.getData()[1], m.getData().length);
            return false;
        }

        public void onUnhandledMessage(Message m)
        {
        }
    }

    /** The runtime's part: loads an extension class and creates its context in the activity. */
    public static FREContext load(String extensionClass, Activity activity, BiConsumer<String, String> events) throws Exception
    {
        FREExtension extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
        extension.initialize();
        FREContext context = extension.createContext(null);
        context.attach(activity, events);
        return context;
    }

    /** Each context's functions, from its getFunctions() called once, as the runtime keeps them. */
    static final Map<FREContext, Map<String, FREFunction>> FUNCTIONS = new HashMap<FREContext, Map<String, FREFunction>>();

    /** Calls a function by name, each argument an int, boolean or String. */
    public static FREObject call(FREContext context, String name, Object... args) throws Exception
    {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = args[i] instanceof Integer ? FREObject.newObject((Integer) args[i])
                    : args[i] instanceof Boolean ? FREObject.newObject((Boolean) args[i]) : FREObject.newObject((String) args[i]);
        }
        FREObject result = FUNCTIONS.computeIfAbsent(context, FREContext::getFunctions).get(name).call(context, objects);
        System.out.println(name + " returned " + (result == null ? "nothing" : "\"" + result.getAsString() + "\""));
        return result;
    }

    /** The device's part: a back and a front camera, and the encoder. */
    public static void cameras(Activity activity)
    {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        AvcEncoder.install();
    }

    /** The preview surface of the shown pod becomes available. */
    public static void surfaceAvailable(Activity activity)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextureView) {
                TextureView view = (TextureView) content.getChildAt(i);
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
            }
        }
    }

    /** The camera delivers n preview frames, each filled with its own value. */
    public static void frames(int n)
    {
        Camera.Size size = CameraWrapper.getCameraParameters().getPreviewSize();
        for (int i = 0; i < n; i++) {
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            java.util.Arrays.fill(frame, (byte) (i + 1));
            shadowOf(CameraWrapper.getCamera()).invokePreviewCallback(frame);
        }
    }

    /** The pod's buttons: the switch button, and the pause image while paused. */
    public static ImageView button(Activity activity, String drawable)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int id = activity.getResources().getIdentifier(drawable, "drawable", activity.getPackageName());
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ImageView && id == shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId())
                return (ImageView) child;
        }
        return null;
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        System.out.println("== notification");
        FREContext notification = load("com.adobe.extensions.NotificationExtension", activity, PRINT);
        call(notification, "notify", 1, "Meeting started", "Connect", "You are in the meeting");
        System.out.println("posted notifications: " + shadowOf(notification.getActivity().getSystemService(android.app.NotificationManager.class)).size());
        call(notification, "cancel");
        System.out.println("posted notifications: " + shadowOf(notification.getActivity().getSystemService(android.app.NotificationManager.class)).size());

        System.out.println("== telephony");
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("5551234567");
        shadowOf(tm).setSimCountryIso("us");
        FREContext telephony = load("com.adobe.extensions.TelephonyExtension", activity, PRINT);
        call(telephony, "getLineNumber");
        call(telephony, "listen", true);
        for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE })
            shadowOf(tm).setCallState(state, "5550000000");
        idle();
        call(telephony, "listen", false);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000000");
        idle();

        System.out.println("== H.264 publishing");
        cameras(activity);
        FREContext h264 = load("com.adobe.ane.h264videopublish.extension.H264PublishExtension", activity, PRINT);
        call(h264, "setEncoderParameters", 15, 65536, 2);
        call(h264, "showPod", 0, 0, 320, 240);
        surfaceAvailable(activity);
        call(h264, "setPosition", 10, 20, 320, 240);
        String url = System.getProperty("rtmp.url", "rtmp://localhost/fcsjtest");
        SyncNetConnection player = new SyncNetConnection();
        player.connectWait(url);
        NetStream stream = new NetStream(player);
        stream.registerSink(new Player());
        stream.play("camera");
        call(h264, "startPublishing", url, "camera", "user", "password");
        idle();
        frames(5);
        call(h264, "togglePause");
        System.out.println("pause image shown: " + (button(activity, "pause_camera") != null));
        frames(2);
        call(h264, "togglePause");
        button(activity, "switch_camera").performClick();
        System.out.println("camera facing after the switch button: " + CameraWrapper.getCameraFacing());
        surfaceAvailable(activity);
        frames(3);
        Thread.sleep(1000);
        call(h264, "stopPublishing");
        idle();
        call(h264, "hidePod", false);
        player.close();
    }
}
