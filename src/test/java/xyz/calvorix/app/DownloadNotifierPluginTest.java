/*
 * Tests the DownloadNotifier plugin through the bridge by checking what the shadow
 * NotificationManager holds after each call. notify makes one call, asserts that the answer
 * reports success, then returns the notification now posted under the given id, or null if there
 * is none. The tests cover showing progress, replacing it with a completion notice, cancelling,
 * and creating the "downloads" channel.
 */
package xyz.calvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;

public class DownloadNotifierPluginTest extends BridgeTest {

    private NotificationManager manager() {
        return activity.getSystemService(NotificationManager.class);
    }

    /**
     * The id argument only picks which notification to read back, so it must match the id given in
     * options.
     */
    private Notification notify(String method, String options, int id) throws Exception {
        assertEquals(true, call("DownloadNotifier", method, options).getBoolean("success"));
        return shadowOf(manager()).getNotification(id);
    }

    @Test
    public void showProgressPostsAnOngoingProgressNotification() throws Exception {
        Notification n = notify("showProgress", "{id: 7, title: 'a.pdf', percent: 40}", 7);
        assertEquals("downloads", n.getChannelId());
        assertEquals("a.pdf", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("40%", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Masking with the ongoing flag checks that this flag is set while ignoring every other
        // flag.
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void showCompleteReplacesItWithADismissibleOne() throws Exception {
        notify("showProgress", "{id: 7, percent: 40}", 7);
        Notification n = notify("showComplete", "{id: 7, title: 'a.pdf', text: 'Saved'}", 7);
        // Both calls use id 7, so the manager holds one notification and the second has replaced
        // the first.
        assertEquals(1, shadowOf(manager()).size());
        assertEquals("a.pdf", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Saved", n.extras.getString(Notification.EXTRA_TEXT));
        // Masking both flags and expecting only auto-cancel shows that the ongoing flag left along
        // with the progress notice.
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT));
    }

    @Test
    public void cancelRemovesOnlyThatNotification() throws Exception {
        notify("showProgress", "{id: 7}", 7);
        notify("showProgress", "{id: 8}", 8);
        // Cancelling 7 leaves nothing under that id, so notify returns null, while 8 stays: two
        // posted minus one leaves size 1.
        assertNull(notify("cancel", "{id: 7}", 7));
        assertEquals(1, shadowOf(manager()).size());
    }

    @Test
    public void createsTheChannelOnceAtLowImportance() throws Exception {
        notify("showProgress", "{id: 7}", 7);
        notify("showComplete", "{id: 7}", 7);
        // Two calls that both post to the channel still leave exactly one channel.
        assertEquals(1, shadowOf(manager()).getNotificationChannels().size());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager().getNotificationChannel("downloads").getImportance());
    }

    @Test
    public void leavesAnExistingChannelAsItIs() throws Exception {
        // A channel made first under the same id must keep its high importance after the plugin
        // posts to it.
        manager().createNotificationChannel(new NotificationChannel("downloads", "Mine", NotificationManager.IMPORTANCE_HIGH));
        notify("showProgress", "{id: 7}", 7);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager().getNotificationChannel("downloads").getImportance());
    }
}
