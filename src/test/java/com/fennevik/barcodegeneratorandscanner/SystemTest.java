/*
 * Drives the app under Robolectric to check behaviour that comes from outside its screens: remote
 * values kept in SharedPref, Firebase push messages, the scheduled JobSchService and the
 * notification channels. Each test writes its SharedPref values before the app or activity starts,
 * because the assertions expect them to take effect at start. The push test follows one message
 * from FirebaseNotification through Splash into MainActivity. At each step it checks the records
 * that app().getNotifications() keeps.
 */
package com.fennevik.barcodegeneratorandscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.fennevik.barcodegeneratorandscanner.activities.ErrorActivity;
import com.fennevik.barcodegeneratorandscanner.activities.MainActivity;
import com.fennevik.barcodegeneratorandscanner.activities.Splash;
import com.fennevik.barcodegeneratorandscanner.classes.Constants;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.services.FirebaseNotification;
import com.fennevik.barcodegeneratorandscanner.services.JobSchService;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.NotificationUtils;
import com.fennevik.barcodegeneratorandscanner.utils.SharedPref;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Remote values at start, push notifications, the background job and the notification channels.
 */
public class SystemTest extends AppTest {

    /**
     * The app started again with these stored remote values.
     */
    private static void restartWith(String forceUpdate, String version) {
        SharedPref.setSharedPref(Constants.is_force_update_, forceUpdate);
        SharedPref.setSharedPref(Constants.current_version_, version);
        // onCreate runs again so Constants.is_force_update is worked out from the two values just
        // stored.
        app().onCreate();
    }

    @Test
    public void aNewerPublishedVersionForcesTheUpdateScreen() {
        // Stored before the restart so that ErrorActivity has this text to show.
        SharedPref.setSharedPref(Constants.update_message_, "Please update the app");
        restartWith("yes", "42");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = nextStarted(main);
        // With a forced update, MainActivity finishes itself and starts ErrorActivity.
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, next).setup().get();
        assertEquals("Please update the app", ((TextView) error.findViewById(R.id.error_message_text)).getText().toString());
        error.findViewById(R.id.error_update_btn).performClick();
        // The update button opens the Play Store page built from App.APP_ID.
        assertEquals("https://play.google.com/store/apps/details?id=" + App.APP_ID, nextStarted(error).getDataString());
    }

    @Test
    public void forceUpdateNeedsYesAndAVersionAbove41() {
        // Both conditions are needed. "yes" with "41" fails the version bound, and "no" with "50"
        // fails the flag. Only "yes" with "42" turns the flag on.
        restartWith("yes", "41");
        assertFalse(Constants.is_force_update);
        restartWith("no", "50");
        assertFalse(Constants.is_force_update);
        restartWith("yes", "42");
        assertTrue(Constants.is_force_update);
    }

    @Test
    public void aStoredAppUpdateShowsASnackbarWithReadMore() {
        SharedPref.setSharedPref(Constants.APPUPDATE,
                "{\"version_title\":\"Version 4.1 is out\",\"version_url\":\"https://example.org/v41\",\"show_update_message\":true}");
        MainActivity main = launch();
        // The snackbar text comes from version_title, and Read more opens version_url.
        assertNotNull(find(main.getWindow().getDecorView(), "Version 4.1 is out"));
        click(main, main.getString(R.string.read_more));
        assertEquals("https://example.org/v41", nextStarted(main).getDataString());

        // With show_update_message false, the title must not appear, even though it is stored.
        SharedPref.setSharedPref(Constants.APPUPDATE, "{\"version_title\":\"Version 4.2 is out\",\"show_update_message\":false}");
        MainActivity quiet = launch();
        assertNull(find(quiet.getWindow().getDecorView(), "Version 4.2 is out"));
    }

    @Test
    public void pushMessagesAreToastedRecordedAndOpened() {
        Bundle data = new Bundle();
        data.putString("gcm.notification.e", "1");
        data.putString("gcm.notification.title", "Hello");
        data.putString("gcm.notification.body", "A new update is out");
        FirebaseNotification service = Robolectric.buildService(FirebaseNotification.class).create().get();
        // The token given to onNewToken must be what Others.getToken returns.
        service.onNewToken("token-1");
        assertEquals("token-1", Others.getToken());
        service.onMessageReceived(new RemoteMessage(data));
        idle();
        // The toast prefixes the title with "Notice: ", and the record holds status New with the
        // message's title and body.
        assertEquals("Notice: Hello", ShadowToast.getTextOfLatestToast());
        assertTrue(statuses().contains("New:Hello:A new update is out"));

        // Splash gets the title and body as extras and must pass them on in the intent it starts.
        // MainActivity then records the message as Opened and shows its body in a dialog.
        Intent opened = new Intent(app(), Splash.class).putExtra("title", "Hello").putExtra("body", "A new update is out");
        Intent next = nextStarted(Robolectric.buildActivity(Splash.class, opened).setup().get());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(statuses().contains("Opened:Hello:A new update is out"));
        assertTrue(dialogText().contains("A new update is out"));
        click(main, main.getString(R.string.check_for_update));
        assertEquals("https://play.google.com/store/apps/details?id=" + App.APP_ID, nextStarted(main).getDataString());
    }

    /**
     * Joins each notification record into one line of STATUS:TITLE:BODY, so tests can match with
     * contains, for example "New:Hello:A new update is out". A missing key shows as null.
     */
    private static String statuses() {
        StringBuilder out = new StringBuilder();
        for (Object record : ((Map<?, ?>) remote(app().getNotifications())).values()) {
            Map<?, ?> r = (Map<?, ?>) record;
            out.append(r.get("STATUS")).append(':').append(r.get("TITLE")).append(':').append(r.get("BODY")).append('\n');
        }
        return out.toString();
    }

    @Test
    public void theBackgroundJobIsScheduledAndSchedulesTheNextOne() {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        // Starting the app must already have put a job with id 0 in the scheduler.
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(JobSchService.class.getName(), job.getService().getClassName());
        scheduler.cancelAll();
        // After cancelAll, one run of onStartJob must return false and leave a job with id 0
        // pending again.
        assertFalse(Robolectric.buildService(JobSchService.class).create().get().onStartJob(null));
        assertNotNull(scheduler.getPendingJob(0));
    }

    @Test
    public void notificationChannelsAreMadeAndNotificationsCarryTheAppIcon() {
        NotificationUtils utils = app().getNotificationUtils();
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                manager.getNotificationChannel(NotificationUtils.BUG_FIXES_AND_NEW_FEATURES_CHANNEL_ID).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(NotificationUtils.IMPORTANT_APP_UPDATES_CHANNEL_ID).getImportance());
        // A null first argument still gives the title "Barcode Generator" and a large icon.
        Notification n = utils.NotificationBuilder(null, "Body").build();
        assertNotNull(n.getLargeIcon());
        assertEquals("Barcode Generator", n.extras.getString(Notification.EXTRA_TITLE));
    }
}
