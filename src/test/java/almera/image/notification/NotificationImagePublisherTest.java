/*
 * Tests NotificationImagePublisher under Robolectric by driving its static calls from a created
 * UnityPlayerActivity and then inspecting the shadowed AlarmManager and NotificationManager.
 * Alarms are found by their PendingIntent request code. They are fired by sending that intent and
 * idling the main looper, and the resulting RemoteViews are inflated so their texts and drawables
 * can be checked. Each test starts with the publisher paused so that fired alarms do post
 * notifications. Tests that change the default time zone rely on the @After method to put the
 * original back.
 */
package almera.image.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationImagePublisherTest {
    private static final long HOUR = 3600000L;
    /**
     * Captured at construction so restoreZone can undo the SimpleTimeZone defaults that several
     * tests install.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private UnityPlayerActivity game;
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        // setup() runs the activity through create, start and resume, and the stub's onCreate
        // makes it UnityPlayer.currentActivity.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(game.getSystemService(AlarmManager.class));
        // The publisher keeps its paused or resumed flag across tests, so every test begins
        // paused, the state in which quietWhileTheGameIsInFront shows that fired alarms post a
        // notification.
        NotificationImagePublisher.appPause();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Linear search of the shadow's alarms by the request code of each alarm's PendingIntent; it
     * returns null when none matches, which the cancel tests assert on.
     */
    private ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == requestCode) {
                return a;
            }
        }
        return null;
    }

    /**
     * Sets a foreign alarm one hour ahead whose PendingIntent targets the publisher, so a test can
     * check whether publisher calls cancel or keep alarms they did not set themselves.
     */
    private void schedule(int requestCode) {
        PendingIntent sender = PendingIntent.getBroadcast(game, requestCode,
                new Intent(game, NotificationImagePublisher.class), PendingIntent.FLAG_IMMUTABLE);
        game.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + HOUR, sender);
    }

    /** Fires the alarm as Android does, by sending its PendingIntent; returns the notification shown, if any. */
    private Notification fire(int requestCode) throws Exception {
        // Throws NullPointerException if no alarm has this code, so a call here also asserts the
        // alarm exists.
        alarm(requestCode).operation.send();
        // The broadcast is delivered only when the main looper runs, so without idle() no
        // notification would exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertTrue(shown.size() <= 1);
        return shown.isEmpty() ? null : shown.get(0);
    }

    private View apply(Notification notification) {
        // Inflates the notification's RemoteViews into a real view tree so the ids below can be
        // looked up.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int image(View view, int id) {
        // Returns the resource id the ImageView's drawable was loaded from, so layouts can be
        // compared against R.drawable ids.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertShows(View view, int text1, int text2, int icon, int button, int background) {
        assertEquals(app.getString(text1), text(view, R.id.notificationText));
        assertEquals(app.getString(text2), text(view, R.id.notificationText2));
        assertEquals(icon, image(view, R.id.notificationIcon));
        assertEquals(button, image(view, R.id.notificationButton));
        assertEquals(background, image(view, R.id.notificationBackgroundImage));
    }

    @Test
    public void factoryReminderReplacesTheEarlierOneAndShowsItsNotification() throws Exception {
        NotificationImagePublisher.setUpNotificationFactoryBuilded(HOUR);
        long before = System.currentTimeMillis();
        NotificationImagePublisher.setUpNotificationFactoryBuilded(2 * HOUR);
        long after = System.currentTimeMillis();

        // One alarm after two calls shows that the second call replaced the first instead of
        // adding to it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        long at = alarm(NotificationImagePublisher.FACTORY_BUILDED_REQUEST_CODE).triggerAtTime;
        // The trigger time is bounded by clock reads taken around the second call, so it must use
        // the two-hour interval, not the first call's one hour.
        assertTrue(at >= before + 2 * HOUR && at <= after + 2 * HOUR);
        assertShows(apply(fire(47)), R.string.notify_factory_builded_1, R.string.notify_factory_builded2,
                R.drawable.digger_icon, R.drawable.notify_btn_toggle, R.drawable.notify_blue_city);
    }

    @Test
    public void dailyBonusShowsClaimNotificationWithTheLayoutIcon() throws Exception {
        NotificationImagePublisher.setUpNotificationDaylyBonus(HOUR);

        assertShows(apply(fire(NotificationImagePublisher.DAILY_CLAIM_REQUEST_CODE)), R.string.notify_claim_1,
                R.string.notify_claim_2, R.drawable.notify_icon, R.drawable.claim_btn_toggle,
                R.drawable.notify_money_background);
    }

    @Test
    public void seriesCancelsTheEarlierOneAndSetsSixteenDaytimeReminders() throws Exception {
        // Local time 07:30 moves the base to 10:00; 19:30 moves it back to 18:00.
        int[][] nowAndBaseHours = {{7, 10}, {19, 18}};
        for (int[] hours : nowAndBaseHours) {
            long now = System.currentTimeMillis();
            // Chooses a zone offset that makes local time about hours[0]:30. For example, at 14:00
            // UTC (840 minutes), target 7:30 (450) gives floorMod(450-840+720, 1440)-720 = -390
            // minutes, UTC-6:30. The ±720 shift keeps the offset within twelve hours either way.
            int offsetMinutes = Math.floorMod(hours[0] * 60 + 30 - (int) (now / 60000 % 1440) + 720, 1440) - 720;
            TimeZone.setDefault(new SimpleTimeZone(offsetMinutes * 60000, "test"));
            // Re-added on each pass, so the assertNull below checks the cancel on both passes.
            schedule(21);

            NotificationImagePublisher.setUpNextDayNotifications();

            assertNull(alarm(21));
            // Still 16 on the second pass, so a new series replaces the earlier one instead of
            // adding to it.
            assertEquals(16, alarms.getScheduledAlarms().size());
            Calendar base = Calendar.getInstance();
            base.setTimeInMillis(now);
            base.set(Calendar.HOUR_OF_DAY, hours[1]);
            base.set(Calendar.MINUTE, 0);
            base.set(Calendar.SECOND, 0);
            base.set(Calendar.MILLISECOND, 0);
            // Reminders per day for days 1 to 10. The digits sum to 16, and request codes run 1 to
            // 16 in day order. Day 1's three reminders fall at base+24h, +26h and +28h. A zone
            // without daylight saving keeps 24h equal to one calendar day.
            String perDay = "3322111111";
            int code = 0;
            for (int day = 1; day <= 10; day++) {
                for (int j = 0; j < perDay.charAt(day - 1) - '0'; j++) {
                    assertEquals(base.getTimeInMillis() + day * 24 * HOUR + j * 2 * HOUR, alarm(++code).triggerAtTime);
                }
            }
        }

        // Code 16 is the last series alarm, on day 10; its texts must be one of the three first
        // lines and one of the three second lines.
        View view = apply(fire(16));
        List<String> firsts = Arrays.asList(app.getString(R.string.notify11), app.getString(R.string.notify12),
                app.getString(R.string.notify13));
        List<String> seconds = Arrays.asList(app.getString(R.string.notify21), app.getString(R.string.notify22),
                app.getString(R.string.notify23));
        assertTrue(firsts.contains(text(view, R.id.notificationText)));
        assertTrue(seconds.contains(text(view, R.id.notificationText2)));
        assertEquals(R.drawable.notify_icon, image(view, R.id.notificationIcon));
    }

    @Test
    public void zeroIntervalAndStopNotificationsCancel() {
        NotificationImagePublisher.setUpNotificationDaylyBonus(HOUR);
        NotificationImagePublisher.setUpNotificationDaylyBonus(0);
        // A zero interval cancels the alarm set by the call before it.
        assertNull(alarm(NotificationImagePublisher.DAILY_CLAIM_REQUEST_CODE));

        NotificationImagePublisher.setUpNextDayNotifications();
        schedule(22);
        schedule(23);
        NotificationImagePublisher.stopNotifications(game, 5);
        // The 16 series alarms plus codes 22 and 23 make 18, and stopNotifications(game, 5) leaves
        // only 2 of them.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Given code 22, only that alarm goes and 23 stays.
        NotificationImagePublisher.stopNotifications(game, 22);
        assertNull(alarm(22));
        assertNotNull(alarm(23));
    }

    @Test
    public void quietWhileTheGameIsInFront() throws Exception {
        NotificationImagePublisher.setUpNotificationDaylyBonus(HOUR);

        // While resumed, a fired alarm posts nothing; after appPause the same alarm posts its
        // notification.
        NotificationImagePublisher.appResume();
        assertNull(fire(NotificationImagePublisher.DAILY_CLAIM_REQUEST_CODE));
        NotificationImagePublisher.appPause();
        assertNotNull(fire(NotificationImagePublisher.DAILY_CLAIM_REQUEST_CODE));
    }

    @Test
    public void tapOpensTheGameWithTheReminderTypeAndTexts() throws Exception {
        NotificationImagePublisher.setUpNotificationFactoryBuilded(HOUR);

        fire(NotificationImagePublisher.FACTORY_BUILDED_REQUEST_CODE).contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(47, started.getIntExtra(NotificationImagePublisher.NOTIFY_TYPE, -1));
        // NOTIFI_PARAMS is a JSON object whose "texts" value joins the two notification lines with
        // ';'.
        assertEquals("{\"texts\":\"" + app.getString(R.string.notify_factory_builded_1) + ";"
                        + app.getString(R.string.notify_factory_builded2) + "\"}",
                started.getStringExtra(NotificationImagePublisher.NOTIFI_PARAMS));
    }

    @Test
    public void createsTheNamedAndDescribedChannel() {
        NotificationImagePublisher.createNotificationChannel(game);

        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(NotificationImagePublisher.CHANNEL_ID);
        assertEquals(app.getString(R.string.channel_name_notific), channel.getName().toString());
        assertEquals(app.getString(R.string.channel_description_notific), channel.getDescription());
    }

    @Test
    public void sumOfNumbersAndLogAlarmsFollowTheirComments() {
        // The expected pairs match the sum of the characters' values and the largest single value,
        // for example 0+2+10 = 12 and largest 10 for "0-2a", and {0, 0} for an empty string.
        assertArrayEquals(new int[]{16, 3}, NotificationImagePublisher.sumOfNumbers("3322111111"));
        assertArrayEquals(new int[]{0, 0}, NotificationImagePublisher.sumOfNumbers(""));
        // Zeros and '-' add nothing; a letter counts with its value, 'a' as 10.
        assertArrayEquals(new int[]{12, 10}, NotificationImagePublisher.sumOfNumbers("0-2a"));

        // In a UTC+2 zone, time 0 is logged as local 02:00 under the tag MyLogs.
        TimeZone.setDefault(new SimpleTimeZone(2 * 3600000, "test"));
        NotificationImagePublisher.logAlarms(0, 5);
        assertTrue(ShadowLog.getLogsForTag("MyLogs").stream()
                .anyMatch(log -> log.msg.equals("alarm set to 1970-01-01 02:00:00.000")));
    }
}
