/*
 * Loads the notification extension into a Robolectric activity through HostExample and checks,
 * through the shadow notification manager, what its notify and cancel functions post. Calls with
 * the same id replace one another, a call with a non-numeric id posts nothing, and cancel removes
 * only id 1.
 */
package com.adobe.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import air.com.adobe.connectpro.R;

import com.adobe.fre.FREContext;

import hostexample.HostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** The notification extension as the runtime calls it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    @Test
    public void notifyPostsAnOngoingNotificationAndCancelRemovesIdOne() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FREContext context = HostExample.load(NotificationExtension.class.getName(), activity, (c, l) -> { });
        ShadowNotificationManager nm = shadowOf(activity.getSystemService(NotificationManager.class));

        // Id 1 is posted twice and id 2 once; the string id posts nothing, so two notifications
        // remain and id 1 holds the second texts.
        HostExample.call(context, "notify", 1, "ticker", "Title", "Text");
        HostExample.call(context, "notify", 1, "ticker 2", "Title 2", "Text 2");
        HostExample.call(context, "notify", 2, "other", "Other", "Other text");
        HostExample.call(context, "notify", "not an id", "x", "x", "x");
        assertEquals(2, nm.size());
        Notification n = nm.getNotification(1);
        assertEquals(R.drawable.mp_connect_app, n.icon);
        assertEquals("ticker 2", n.tickerText.toString());
        // The flags are exactly ongoing and no-clear, with no others set.
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, n.flags);
        assertEquals("Title 2", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text 2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification fires a VIEW intent on the URI asserted below.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("connectpro:this", intent.getDataString());

        // cancel takes no id yet removes id 1 while id 2 stays.
        HostExample.call(context, "cancel");
        assertNull(nm.getNotification(1));
        assertNotNull(nm.getNotification(2));
    }
}
