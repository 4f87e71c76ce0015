/*
 * Tests the jobs the app runs on its own once Session.login() has finished: the repeating movies
 * alarm, the repeating LocationService alarm and a push-token refresh. alarm() finds one of the
 * two alarms in Robolectric's shadow AlarmManager by the class its saved intent targets. The
 * movies test reaches through reflection into the Calls singleton and makes movie requests time
 * out, to show that an update still finishes. count() measures how often a text appears in
 * Server.log(), so a new request can be told from those sent during login.
 */
package us.talvotix.login;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import us.talvotix.AppDriver;
import us.talvotix.AppTest;
import us.talvotix.Database.UserModel;
import us.talvotix.MyInstanceIDListenerService;
import us.talvotix.Retrofit.APIService;
import us.talvotix.Retrofit.Calls;
import us.talvotix.Server;
import us.talvotix.Services.LocationService;
import us.talvotix.Session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that run by themselves after login: movie updates, GPS updates, push token. */
public class BackgroundJobsTest extends AppTest {

    /**
     * With locationService true this returns the first alarm whose intent targets LocationService;
     * with false, the first whose intent targets anything else, a null component included.
     * Comparing the flag with the match lets one loop serve both cases. An AssertionError is
     * thrown when no alarm fits.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(boolean locationService) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (locationService == (intent.getComponent() != null
                    && LocationService.class.getName().equals(intent.getComponent().getClassName()))) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm");
    }

    private static int count(String text) {
        // Pattern.quote makes the text literal, so characters such as "." are not read as regex.
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts: "a x
        // b x" split on "x" gives three pieces, so two occurrences.
        return Server.log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** The network times out on the next n requests for movies, as OkHttp reports a read timeout. */
    private static void movieTimeouts(int n) throws Exception {
        // The private fields "retrofit" and "service" are read by name, so renaming either in
        // Calls makes getDeclaredField throw NoSuchFieldException.
        Field field = Calls.class.getDeclaredField("retrofit");
        field.setAccessible(true);
        Retrofit retrofit = (Retrofit) field.get(Calls.getInstance());
        AtomicInteger left = new AtomicInteger(n);
        OkHttpClient client = ((OkHttpClient) retrofit.callFactory()).newBuilder().addInterceptor(chain -> {
            // The counter is shared by every request through this client. With n = 4,
            // getAndDecrement returns 4, 3, 2 and 1 for the first four movie requests, which
            // throw; from then on it returns 0 or less and requests go through.
            if (chain.request().url().encodedPath().endsWith("/movies") && left.getAndDecrement() > 0) {
                throw new SocketTimeoutException("timeout");
            }
            return chain.proceed(chain.request());
        }).build();
        // The new Retrofit keeps the old base URL and converter factories, so replies are parsed
        // as before.
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(retrofit.baseUrl()).client(client);
        retrofit.converterFactories().forEach(builder::addConverterFactory);
        field = Calls.class.getDeclaredField("service");
        field.setAccessible(true);
        // Only the service field is replaced, so later calls made through Calls use the client
        // that times out.
        field.set(Calls.getInstance(), builder.build().create(APIService.class));
    }

    /** J60: every 10 minutes the movies are fetched again from the server, each update retrying its timeouts. */
    @Test
    public void moviesUpdateEveryTenMinutes() throws Exception {
        Session.login();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(false);
        // Whole minutes by integer division: an alarm ten minutes ahead, read a few milliseconds
        // later, gives 599,990 / 60000 = 9, so both 9 and 10 are accepted.
        long minutes = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
        assertTrue(minutes == 9 || minutes == 10);
        // The alarm wakes a sleeping device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Two rounds, each with four fresh timeouts, check that a second update still runs after
        // the first one has had to retry.
        for (int update = 0; update < 2; update++) {
            movieTimeouts(4);
            // Ten minutes pass: the last update is now due again.
            UserModel user = UserModel.getCurrentUserModel();
            // Backdating by 11 minutes makes the last sync older than the 10-minute period. fired
            // is taken before the alarm is sent, so the wait below only ends on a sync made after
            // the alarm.
            user.setSynchronizedTime(System.currentTimeMillis() - 11 * 60000);
            user.save();
            long fired = System.currentTimeMillis();
            // The alarm's PendingIntent is sent directly rather than waiting for its trigger time.
            alarm(false).operation.send();
            AppDriver.until("a movies update", 30000, () -> UserModel.getCurrentUserModel().getSynchronizedTime() >= fired);
        }
    }

    /** J61: every 9 minutes the device's position goes to the server. */
    @Test
    public void gpsUpdateEveryNineMinutes() throws Exception {
        Session.login();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(true);
        long minutes = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
        // The same truncation as in the movies test allows 8 or 9 for a nine-minute alarm.
        assertTrue(minutes == 8 || minutes == 9);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        alarm.operation.send();
        AppDriver.settle(1000);
        AppDriver.setDeviceLocation(34.0195, -118.4912);
        String uid = UserModel.getUserSocialUid();
        AppDriver.until("the new position on the server", 30000,
                () -> Server.log().contains("PUT /api/v1/users/" + uid + " form={birthday=") && Server.log().contains("latitude=34.0195"));
    }

    /** J62: a refreshed push token is fetched again and goes to the server. */
    @Test
    public void pushTokenRefresh() {
        Session.login();
        UserModel user = UserModel.getCurrentUserModel();
        String token = user.getGcmToken();
        // before must be above zero, which shows login has already sent this token. The later wait
        // needs the count to grow past it.
        int before = count("push_token=" + token);
        assertTrue(before > 0);
        // Blanking the stored token means the refresh has to fetch a token again. The final
        // assertion expects the same token to be stored afterwards.
        user.setGcmToken("");
        user.save();
        ((MyInstanceIDListenerService) AppDriver.service(new Intent(RuntimeEnvironment.getApplication(), MyInstanceIDListenerService.class))
                .create().get()).onTokenRefresh();
        AppDriver.until("the token on the server", 30000, () -> count("push_token=" + token) > before);
        assertEquals(token, UserModel.getCurrentUserModel().getGcmToken());
    }
}
