/*
 * Schedules alarms that wake this broadcast receiver, and when an alarm fires while the game is
 * not in the foreground, posts one custom-layout notification whose texts and images depend on the
 * alarm's type. The game side calls the static setup methods, which read
 * UnityPlayer.currentActivity, and calls appResume and appPause to keep the shared isAppRunning
 * flag current. Two single alarms, for a built factory and a daily claim, use fixed request codes
 * 47 and 79 and carry their type as an extra. A batch of untyped alarms is spread over ten days
 * with request codes from 1 up, and is always cancelled before it is rescheduled. Tapping the
 * notification opens the game activity with the shown texts and the type as extras.
 */
package almera.image.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

/**
 * Registered as the alarm target. Each PendingIntent here is built on an intent naming this class,
 * so one alarm firing calls onReceive once.
 */
public class NotificationImagePublisher extends BroadcastReceiver {
    /**
     * Static and held only in memory, so a process started fresh for an alarm sees false and shows
     * the notification.
     */
    static boolean isAppRunning = false;
    public final static int NOTIFICATION_ID = 11459893;
    public final static String NOTIFI_PARAMS = "NOTIFI_PARAMS";
    public final static String NOTIFY_TYPE = "NOTIFY_TYPE";
    public final static int FACTORY_BUILDED_REQUEST_CODE = 47;
    public final static int DAILY_CLAIM_REQUEST_CODE = 79;
    public final static String CHANNEL_ID = "drink.factory.idle";

    /**
     * Fixed step lengths in milliseconds. A day is a flat 24 hours, not a calendar day.
     */
    private final static long MY_INTERVAL_DAY  = 3600000L * 24;
    private final static long MY_INTERVAL_HOUR = 3600000L;


    public static void appResume() {
        isAppRunning = true;
    }

    public static void appPause() {
        isAppRunning = false;
    }



    @Override
    public void onReceive(Context context, Intent intent) {

        // While the game is resumed, the alarm is dropped and no notification is shown.
        if(isAppRunning) {
            return;
        }
        int notify_type = 0;
        if(intent != null) {
            // Batch alarms carry no NOTIFY_TYPE extra, so they fall back to 0 and get the random
            // generic texts.
            notify_type = intent.getIntExtra(NOTIFY_TYPE, 0);
        }
        showNotification(context, notify_type);
    }






    public static void setUpNotificationFactoryBuilded(long millisecondsInterval){
        setUpNotificationDeltaTime(millisecondsInterval, FACTORY_BUILDED_REQUEST_CODE);
    }
    public static void setUpNotificationDaylyBonus(long millisecondsInterval){
        setUpNotificationDeltaTime(millisecondsInterval, DAILY_CLAIM_REQUEST_CODE);
    }
    private static void setUpNotificationDeltaTime(long millisecondsInterval, int request_code){

        // A zero or negative interval gives a time that is not after the second clock reading, so
        // the branch below cancels any pending alarm with this request code instead of scheduling
        // one.
        long dailyInMillis = System.currentTimeMillis() + millisecondsInterval;
        // Depends on the game having set currentActivity; the method reads it without a null
        // check.
        final Activity activity = UnityPlayer.currentActivity;
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent1 = new Intent(activity, NotificationImagePublisher.class);
        intent1.putExtra(NOTIFY_TYPE, request_code);
        // A later call with the same request code yields an equal PendingIntent, and
        // AlarmManager.set replaces the earlier alarm, so each type has at most one pending alarm.
        PendingIntent sender = PendingIntent.getBroadcast(activity, request_code, intent1,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        if(dailyInMillis > System.currentTimeMillis()) {
            am.set(AlarmManager.RTC_WAKEUP, dailyInMillis, sender);
        } else {
            am.cancel(sender);
        }
    }


    /**
     * Schedules 16 alarms over the next 10 days. The digits of str give the count per day:
     * "3322111111" sums to 16 with at most 3 on one day.
     */
    public static void setUpNextDayNotifications() {
        final Activity activity = UnityPlayer.currentActivity;
        String str = "3322111111";

        int[] sumAndMax = sumOfNumbers(str);
        int sum_notifs = sumAndMax[0];
        int max_in_day = sumAndMax[1]; // 3
        // Cancels request codes 1..max(21, 16) = 1..21 before reusing codes 1..16. The per-type
        // alarms (47, 79) are left alone.
        stopNotifications(activity, sum_notifs);

        Calendar calendar = Calendar.getInstance();
        // Caps the number of slots a day can use when fitting them before 22:00; with the digits
        // above, max is 3 and lastSlot is 2.
        int max = Math.min(max_in_day, 7);
        int lastSlot = max - 1;
        long deltaTimeBetweenSlots = MY_INTERVAL_HOUR * 2;
        // Before 10:00 the base moves to 10:00 today. Otherwise it keeps the current time, minutes
        // included.
        if(calendar.get(Calendar.HOUR_OF_DAY) < 10) {
            calendar.set(Calendar.HOUR_OF_DAY, 10);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Reading the time makes Calendar recompute its fields, so the hour read on the next
            // check reflects the values just set.
            calendar.getTimeInMillis();
        }
        // Keeps the last slot of a day at or before 22:00. With 3 slots, lastSlot is 2, so any
        // base from 18:00 on moves to 22:00 - 4h = 18:00. For example, 19:30 gives 18:00, 20:00
        // and 22:00 the next day. A base exactly on the hour is not moved.
        if(calendar.get(Calendar.HOUR_OF_DAY) + lastSlot * 2 >= 22) {
            boolean pastTheHour = calendar.get(Calendar.MINUTE) > 0 || calendar.get(Calendar.SECOND) > 0 || calendar.get(Calendar.MILLISECOND) > 0;
            if(pastTheHour) {
                calendar.set(Calendar.HOUR_OF_DAY, 22);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.getTimeInMillis();
                // With a single slot the base stays at 22:00.
                if(max > 1) {
                    calendar.add(Calendar.HOUR_OF_DAY, -lastSlot * 2);
                }
            }
        }

        long dailyInMillis = calendar.getTimeInMillis();

        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent1 = new Intent(activity, NotificationImagePublisher.class);
        int request_code = 0;
        for(int i = 0; i < 10; i++) {
            // The day is added before any slot, so the first alarms fall one day after the base.
            dailyInMillis += MY_INTERVAL_DAY;
            char c = str.charAt(i);
            int countInDay = Character.getNumericValue(c);
            for(int j = 0; j < countInDay; j++) {
                // Codes start at 1 and reach 16 for these digits, inside the 1..21 range that
                // stopNotifications clears.
                request_code++;

                PendingIntent sender = PendingIntent.getBroadcast(activity, request_code, intent1,
                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
                am.set(AlarmManager.RTC_WAKEUP, dailyInMillis, sender);

                // Slots in a day are two hours apart: a 10:00 base with count 3 gives 10:00, 12:00
                // and 14:00.
                dailyInMillis += deltaTimeBetweenSlots;
            }
            // Rewinds the slots just added so every day starts again from the base time. With
            // count 3 that takes 6 hours back off, leaving exactly one day after the previous
            // base.
            dailyInMillis -= countInDay * deltaTimeBetweenSlots;
        }
    }




    @SuppressLint("ObsoleteSdkInt")
    private void showNotification(Context context, int notify_type) {
        // Runs on every notification; creating a channel with an existing ID does not add a second
        // channel.
        createNotificationChannel(context);
        Resources res = context.getResources();

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.image_notificatoin);
        String text1;
        String text2;

        if(notify_type == FACTORY_BUILDED_REQUEST_CODE) {
            text1 = res.getString(R.string.notify_factory_builded_1);
            text2 = res.getString(R.string.notify_factory_builded2);

            contentView.setImageViewResource(R.id.notificationIcon, R.drawable.digger_icon);
            contentView.setImageViewResource(R.id.notificationButton, R.drawable.notify_btn_toggle);
            contentView.setImageViewResource(R.id.notificationBackgroundImage, R.drawable.notify_blue_city);

        } else if(notify_type == DAILY_CLAIM_REQUEST_CODE) {
            // The claim branch leaves notificationIcon as the layout sets it.
            text1 = res.getString(R.string.notify_claim_1);
            text2 = res.getString(R.string.notify_claim_2);

            contentView.setImageViewResource(R.id.notificationButton, R.drawable.claim_btn_toggle);
            contentView.setImageViewResource(R.id.notificationBackgroundImage, R.drawable.notify_money_background);

        } else {

            text1 = getNotificationText1(res);
            text2 = getNotificationText2(res);

            contentView.setImageViewResource(R.id.notificationIcon, R.drawable.notify_icon);
            contentView.setImageViewResource(R.id.notificationButton, R.drawable.notify_btn_toggle);
            contentView.setImageViewResource(R.id.notificationBackgroundImage, R.drawable.notify_blue_city);

        }

        contentView.setTextViewText(R.id.notificationText, text1);
        contentView.setTextViewText(R.id.notificationText2, text2);

        Intent notificationIntent  = new Intent(context, UnityPlayerActivity.class);
        // Joins both texts with a semicolon into a one-field JSON object, for example
        // {"texts":"A;B"}, and inserts them without escaping.
        String notifi_params = "{\"texts\":\""+text1+";"+text2+"\"}";
        notificationIntent.putExtra(NOTIFI_PARAMS, notifi_params);
        notificationIntent.putExtra(NOTIFY_TYPE, notify_type);

        // If the game activity is already on top it is reused and receives this intent as a new
        // intent rather than being started again.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 is shared by every notification. On API 23 and up, FLAG_UPDATE_CURRENT
        // swaps in the newest extras, so a tap delivers the texts just shown.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);


        Notification.Builder builder;
        // From API 26 the notification must name a channel; older versions take the RemoteViews
        // through setContent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.notify_icon)
                    .setCustomContentView(contentView)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
        } else {
            builder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.notify_icon)
                    .setContent(contentView)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
        }
        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID is fixed, so a new notification replaces the one still shown rather than
        // stacking.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }



    public static String getNotificationText1(Resources res) {
        String s = res.getString(R.string.notify11);
        // nextInt(3) returns 0, 1 or 2, so one of the three cases always overwrites the initial
        // value, each with equal chance.
        int r = new Random().nextInt(3);
        switch (r) {
            case 0:
                s = res.getString(R.string.notify11);
                break;
            case 1:
                s = res.getString(R.string.notify12);
                break;
            case 2:
                s = res.getString(R.string.notify13);
                break;
        }
        return s;
    }
    public static String getNotificationText2(Resources res) {
        String s = res.getString(R.string.notify21);
        int r = new Random().nextInt(3);
        switch (r) {
            case 0:
                s = res.getString(R.string.notify21);
                break;
            case 1:
                s = res.getString(R.string.notify22);
                break;
            case 2:
                s = res.getString(R.string.notify23);
                break;
        }
        return s;
    }



    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Resources res = context.getResources();
            CharSequence name = res.getString(R.string.channel_name_notific);
            String description = res.getString(R.string.channel_description_notific);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }



    public static void stopNotifications(Context context, int sum_notifs) {

        // Clears at least codes 1 to 21 even when fewer alarms are scheduled now. Other request
        // codes, such as 47 and 79, are untouched.
        int max = Math.max(21, sum_notifs);

        Intent intent1 = new Intent(context, NotificationImagePublisher.class);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for(int i = 1; i <= max; i++) {

            // The intent has no extras, yet it still matches the scheduled batch alarms, because
            // PendingIntent matching ignores extras and goes by request code and intent target.
            PendingIntent sender = PendingIntent.getBroadcast(context, i, intent1,
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            am.cancel(sender);
        }

    }



    /**
     * Returns {sum, max} of the digit values; "3322111111" gives {16, 3}. Characters whose numeric
     * value is not positive, including those that return -1, add nothing.
     */
    public static int[] sumOfNumbers(String str) {
        int max_in_day = 0;
        int sum_notifs = 0;
        for(int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            int countInDay = Character.getNumericValue(c);
            if(countInDay > 0) {
                sum_notifs+=countInDay;
                if(max_in_day < countInDay)
                {
                    max_in_day = countInDay;
                }
            }
        }
        return new int[]{sum_notifs, max_in_day};
    }




    public static void logAlarms(long dailyInMillis, int request_code) {

        Calendar calendar = Calendar.getInstance();
        // Formats the time in the default time zone, with milliseconds, so it can be compared with
        // the scheduled slot times.
        calendar.setTimeInMillis(dailyInMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(calendar.getTimeZone());
        sdf.setCalendar(calendar);
        String dateString = sdf.format(calendar.getTime());

        Log.d("MyLogs", "dailyInMillis=" + dailyInMillis
                + " requestCode=" + request_code
                + " MY_INTERVAL_HOUR=" + MY_INTERVAL_HOUR * 2);
        Log.d("MyLogs", "alarm set to "  + dateString );
        Log.d("MyLogs", "timezone="  + calendar.getTimeZone() );
    }

}
