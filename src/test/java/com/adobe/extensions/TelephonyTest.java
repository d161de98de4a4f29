/*
 * Loads the telephony extension into a Robolectric activity and drives the shadow
 * TelephonyManager: one test checks how getLineNumber formats the SIM's number by country, the
 * other that listen reports call state changes through the event listener until it is turned off.
 */
package com.adobe.extensions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.adobe.fre.FREContext;

import hostexample.HostExample;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The telephony extension as the runtime calls it, with the SIM and calls of the device. */
@RunWith(RobolectricTestRunner.class)
public class TelephonyTest
{
    @Test
    public void lineNumberIsInternationalForUsAndCanadianSims() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FREContext context = HostExample.load(TelephonyExtension.class.getName(), activity, (c, l) -> { });
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        // A US or Canadian number gains +1 when it has 10 digits or 11 starting with 1, and stays
        // as it is when it already starts with +; the country code is matched in either case; any
        // other country, or an empty number, yields an empty string.
        String[][] cases = { { "5551234567", "us", "+15551234567" }, { "15551234567", "CA", "+15551234567" }, { "+15551234567", "us", "+15551234567" },
                { "5551234567", "gb", "" }, { "", "us", "" } };
        for (String[] c : cases) {
            tm.setLine1Number(c[0]);
            tm.setSimCountryIso(c[1]);
            // The message names the number and country of a failing case.
            assertEquals(c[0] + " " + c[1], c[2], HostExample.call(context, "getLineNumber").getAsString());
        }
    }

    @Test
    public void listenReportsCallStatesUntilStopped() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<String>();
        // Each event is recorded as its code and level, e.g. CallStateChange ringing.
        FREContext context = HostExample.load(TelephonyExtension.class.getName(), activity, (code, level) -> events.add(code + " " + level));
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));

        // Whatever the string argument or this ringing produced is dropped by the clear below, so
        // only states after listen(true) are counted.
        HostExample.call(context, "listen", "yes");
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000000");
        HostExample.call(context, "listen", true);
        events.clear();
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000000");
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Idling lets the events reach the listener before the list is read.
        HostExample.idle();
        assertEquals("[CallStateChange ringing, CallStateChange offHook, CallStateChange idle]", events.toString());

        // After listen(false) a new ringing state adds nothing, so three events remain.
        HostExample.call(context, "listen", false);
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000000");
        HostExample.idle();
        assertEquals(3, events.size());
    }
}
