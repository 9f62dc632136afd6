/*
 * Sets up push alerts for a connection and follows them through to a notification. alertForm
 * searches, opens the first connection's details and its alert form; register then feeds the
 * registration intent the app started into PushReceiver, which must log its update before the
 * alert is saved. A receive intent naming the stored subscription id posts a notification whose
 * intent opens the alert's details. Deleting it empties both the screen and the stored id list,
 * and an alert saved without registration gets the PUSH_ERROR_2 text.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import de.talnolor.android.PushReceiver;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.RecordStoreCache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Push alerts for a connection: set up from its details, listed on the alerts screen, deleted there;
 * a message for one of them posts a notification that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /** The details of the first connection from Universität to Talstadt Nord, its alert form open. */
    private static AppDriver alertForm() {
        AppDriver driver = ConnectionSearchTest.search();
        // Clicks the first departure time so the details belong to the first connection.
        driver.click(firstDeparture(driver.texts()));
        assertTrue(driver.runUntil(() -> driver.page() instanceof ConnectionDetailPage));
        driver.click(Localizer.getText("PUSH_ABO"));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof PushSubscription));
        return driver;
    }

    private static String firstDeparture(String screen) {
        // The first pair of bracketed times is taken as departure then arrival; group 1 is the
        // departure.
        Matcher m = Pattern.compile("\\[(\\d\\d:\\d\\d)\\]\\[\\d\\d:\\d\\d\\]").matcher(screen);
        assertTrue(screen, m.find());
        return m.group(1);
    }

    /** Hands the registration the form asked for to the push receiver, which tells the push service. */
    private static void register(AppDriver driver) {
        // The form started a registration service; Robolectric records the intent instead of
        // running it, so it is run here by hand.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(PushReceiver.class, registration).create().startCommand(0, 1);
        // The receiver's log line under "Talnolor Push" marks that the push service was told, so
        // the save below has a registered device.
        assertTrue(driver.runUntil(() -> ShadowLog.getLogsForTag("Talnolor Push").stream()
                .anyMatch(l -> l.msg.equals("keydaten aktualisiert"))));
    }

    @Test
    public void anAlertIsListedItsMessageNotifiesAndOpensItThenItIsDeleted() {
        AppDriver driver = alertForm();
        register(driver);
        // Index 1 picks the second PUSH_ABO text, the save button below the form.
        driver.click(Localizer.getText("PUSH_ABO"), 1); // the button below the form, not its title
        assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof PushSubscriptionsScreen
                && driver.texts().contains("[Universität\nTalstadt Nord]")));

        // The push store's IDLIST gives the id the receive message must carry to match the saved
        // alert.
        String sid = RecordStoreCache.open("push").getString("IDLIST");
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("sid", sid)
                .putExtra("origin", "Universität").putExtra("destination", "Talstadt Nord");
        // startId 2 follows the registration's 1 on a fresh service instance.
        Robolectric.buildService(PushReceiver.class, message).create().startCommand(0, 2);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, so get(0) is the alert's.
        assertTrue(driver.runUntil(() -> shadowOf(nm).size() == 1));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // PUSH_NOTI_TEXT is a format string filled with origin and destination.
        assertEquals(String.format(Localizer.getText("PUSH_NOTI_TEXT"), "Universität", "Talstadt Nord"), shadowOf(n).getContentText());

        // Opens the PendingIntent's saved intent in the running app, as tapping the notification
        // would.
        driver.open(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(driver.runUntil(() -> driver.page() instanceof PushDetailScreen));
        assertTrue(driver.texts(), driver.texts().contains("[Universität\nTalstadt Nord]"));

        // The second PUSH_TITLE text is the tab, not the page title.
        driver.click(Localizer.getText("PUSH_TITLE"), 1); // the tab
        driver.runUntil(() -> driver.page() instanceof PushSubscriptionsScreen);
        driver.longClick("Universität\nTalstadt Nord");
        driver.click(Localizer.getText("CMD_DELETE"));
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains(Localizer.getText("NO_ABOS"))));
        // After the delete the stored id list is the empty string.
        assertEquals("", RecordStoreCache.open("push").getString("IDLIST"));
    }

    @Test
    public void theServicesRefusalOfADeviceItDoesNotKnowShowsTheAppsText() {
        // No register call, so the saved alert reaches the push service from a device it does not
        // know.
        AppDriver driver = alertForm(); // its registration never reaches the push service
        driver.click(Localizer.getText("PUSH_ABO"), 1);
        assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains(Localizer.getText("PUSH_ERROR_2"))));
    }
}
