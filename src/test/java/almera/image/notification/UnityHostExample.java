/*
 * Acts as the Unity game around the publisher, using Robolectric as Android, and prints what it
 * does. While the activity is in front it sets the factory, daily bonus and next-day reminders. It
 * then pauses both the activity and the publisher and fires every scheduled alarm in trigger
 * order, printing each one's local time, request code and two texts. It then taps the last
 * notification to print the activity and extras it starts. Finally it sets the factory reminder
 * with interval 0 and reports whether that alarm remains.
 */
package almera.image.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: plays the game's part as Unity would, with Robolectric as Android, and prints what
 * the plug-in does. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playTheGame() throws Exception {
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Scheduling happens while the publisher is marked resumed, as it would be during play; it
        // is paused before anything fires.
        NotificationImagePublisher.appResume();
        NotificationImagePublisher.setUpNotificationFactoryBuilded(30 * 60000L);
        NotificationImagePublisher.setUpNotificationDaylyBonus(5 * 3600000L);
        NotificationImagePublisher.setUpNextDayNotifications();
        game.pause();
        NotificationImagePublisher.appPause();

        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(game.get().getSystemService(AlarmManager.class));
        List<ScheduledAlarm> inOrder = new ArrayList<>(alarms.getScheduledAlarms());
        // Sorting a copy orders the alarms by trigger time without touching the shadow's own list.
        Collections.sort(inOrder);
        SimpleDateFormat local = new SimpleDateFormat("EEE yyyy-MM-dd HH:mm");
        Notification last = null;
        for (ScheduledAlarm alarm : inOrder) {
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            // Reads the first notification listed after each fire; this throws if a fired alarm
            // posts nothing.
            last = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            View view = last.contentView.apply(app, new FrameLayout(app));
            System.out.printf("%s  code %2d  %s / %s%n", local.format(alarm.triggerAtTime),
                    shadowOf(alarm.operation).getRequestCode(),
                    ((TextView) view.findViewById(R.id.notificationText)).getText(),
                    ((TextView) view.findViewById(R.id.notificationText2)).getText());
        }

        // Tapping sends the contentIntent, which starts the activity carrying the reminder's type
        // and texts.
        last.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        System.out.println("tap starts " + tap.getComponent().getClassName()
                + " NOTIFY_TYPE=" + tap.getIntExtra(NotificationImagePublisher.NOTIFY_TYPE, -1)
                + " NOTIFI_PARAMS=" + tap.getStringExtra(NotificationImagePublisher.NOTIFI_PARAMS));

        NotificationImagePublisher.setUpNotificationFactoryBuilded(0);
        // Searches the remaining alarms for the factory request code to show whether interval 0
        // removed it.
        boolean factorySet = alarms.getScheduledAlarms().stream().anyMatch(alarm ->
                shadowOf(alarm.operation).getRequestCode() == NotificationImagePublisher.FACTORY_BUILDED_REQUEST_CODE);
        System.out.println("factory reminder with interval 0: " + (factorySet ? "still set" : "cancelled"));
    }
}
