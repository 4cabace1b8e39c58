/*
 * Exercises AlarmModule and its three request screens under Robolectric, with no JS engine
 * running. Before each test, startJs builds the React context, registers a listener that records
 * each emitted event as "name data" in events, and returns the module registered as AlarmExample.
 * Tests call show as JS would, and open then builds the activity from the intent that show queued,
 * so show must come before any open. Media, network and time are driven by hand: ShadowMediaPlayer
 * entries set track lengths and preparation delays, servePhoto serves a real PNG over a local
 * HttpServer, and idleFor advances the main looper's fake clock.
 */
package com.talderex.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** Drives the module and its screens as JS does: through MainApplication's React host. */
@RunWith(RobolectricTestRunner.class)
public class AlarmModuleTest {
    /**
     * Filled by the startJs listener in emit order, and compared whole, so an extra or missing
     * emit fails the test.
     */
    private final List<String> events = new ArrayList<>();
    private MainApplication app;
    private AlarmModule module;
    /**
     * Set only by servePhoto and null in every other test, which is why stopServer checks it
     * first.
     */
    private HttpServer server;

    @Before
    public void startJs() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        module = ShowExample.startJs(app, (name, data) -> events.add(name + " " + data));
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the bound socket at once, without waiting for exchanges still in
        // progress.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The cast is unchecked: the caller's declared type must match the screen the type opens, or a
     * ClassCastException is thrown at the assignment.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(String type, String data) throws Exception {
        // show only queues an intent on the shadow application; openStarted takes that intent and
        // runs the activity through setup, so its views are filled on return. If the type matches
        // no screen, open returns null.
        module.show(data, type);
        return (T) ShowExample.openStarted(app);
    }

    /** An audio_url that takes three seconds to buffer. */
    private static String slowAudio() {
        String url = "http://localhost/alarm.mp3";
        // MediaInfo(60000, 3000) gives a 60000 ms track whose prepare completes only after 3000 ms
        // of main-looper time; the player answers from this entry rather than fetching the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 3000));
        return url;
    }

    private DataSource defaultAlarm() {
        // This is the same key that startJs registered for the default alarm, so tests can compare
        // a player's data source against it or attach an exception to it.
        return DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
    }

    private static String text(Activity screen, int id) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String servePhoto() throws Exception {
        // The path is relative, so it resolves against the directory the tests run from.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_volume_up.png"));
        // Port 0 lets the system pick a free port, and the URL is built from the bound address
        // afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.png", exchange -> {
            // Every request gets the same 200 response, declared with the exact byte length, and
            // close ends the exchange.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png";
    }

    private static void awaitImage(ImageView view) throws InterruptedException {
        // The loop advances fake main-looper time by 100 ms and sleeps 20 ms of real time on each
        // pass, so a load that finishes outside fake time can still post its result. It stops when
        // a drawable appears or after 100 passes, and callers assert afterwards, so a timeout
        // shows up as a null drawable.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    // Module, app start and events

    @Test
    public void moduleIsFoundUnderAlarmExampleWithToastConstants() {
        // Only these two entries are checked, so extra constants in the map would still pass.
        assertEquals(Toast.LENGTH_SHORT, module.getConstants().get("SHORT"));
        assertEquals(Toast.LENGTH_LONG, module.getConstants().get("LONG"));
    }

    @Test
    public void showOpensEachTypeIgnoringCaseWithItsExtras() {
        // The types mix letter cases to show that matching ignores case, while the type extra must
        // keep the caller's exact spelling.
        List<String> types = Arrays.asList("MeetingRequest", "ANNOUNCEMENT", "gatekeeperRequest");
        List<Class<?>> screens = Arrays.asList(MeetingRequestActivity.class, AnnouncementRequestActivity.class,
                GatekeeperRequestActivity.class);
        // getNextStartedActivity removes the oldest queued intent, so each pass reads the intent
        // its own show call queued.
        for (int i = 0; i < types.size(); i++) {
            module.show("{\"name\":\"x\"}", types.get(i));
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
            assertEquals("{\"name\":\"x\"}", intent.getStringExtra("data"));
            assertEquals(types.get(i), intent.getStringExtra("type"));
            // Android refuses to start an activity from a non-activity context unless this flag is
            // set.
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void showOfUnknownTypeOpensNothing() {
        module.show("{}", "party");
        // Null means no intent was queued at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sendEventReachesJsEmitter() {
        module.sendEvent("announcement", "{\"event\":\"close\"}");
        // The listener joins the name and payload with one space, so this checks that both pass
        // through unchanged.
        assertEquals(Arrays.asList("announcement {\"event\":\"close\"}"), events);
    }

    // Announcement and meeting request screens

    @Test
    public void announcementFillsFieldsAndCloseEmitsAndEnds() throws Exception {
        Activity screen = open("announcement",
                "{\"name\":\"Drill\",\"meeting_datetime\":\"09:00\",\"desc\":\"Fire drill\",\"created_name\":\"Ops\"}");
        // By the time setup returns, the window keeps the screen on and a wake lock is held.
        assertTrue(shadowOf(screen.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Drill", text(screen, R.id.tvTitle));
        assertEquals("09:00", text(screen, R.id.tvDateTime));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvDateTimeTitle).getVisibility());
        assertEquals("Fire drill", text(screen, R.id.tvAgenda));
        assertEquals("Ops", text(screen, R.id.tvCreatedBy));

        screen.findViewById(R.id.ivClose).performClick();
        // The payload is the received JSON with "event":"close" appended, so the expected string
        // follows the input's key order.
        assertEquals(Arrays.asList("announcement {\"name\":\"Drill\",\"meeting_datetime\":\"09:00\",\"desc\":\"Fire drill\","
                + "\"created_name\":\"Ops\",\"event\":\"close\"}"), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screensGiveBackKeyguardAndWakeLockWhenDestroyed() {
        // The assertions read keyguard state through this lock, so they rely on it reporting the
        // state the screen sets.
        KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
                .newKeyguardLock("test");
        List<Class<? extends Activity>> screens = Arrays.asList(AnnouncementRequestActivity.class, GatekeeperRequestActivity.class);
        for (Class<? extends Activity> screen : screens) {
            // Meeting requests are not listed, since MeetingRequestActivity inherits the
            // announcement screen's lifecycle.
            module.show("{}", screen == GatekeeperRequestActivity.class ? "gatekeeperrequest" : "announcement");
            // The activity is built here rather than through open, so the controller is kept and
            // destroy can be driven.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup();
            assertFalse(shadowOf(keyguard).isEnabled());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            controller.destroy();
            assertTrue(shadowOf(keyguard).isEnabled());
            // After destroy the keyguard is enabled again and the wake lock is released.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    @Test
    public void announcementWithoutDateTimeHidesBothDateRows() throws Exception {
        Activity screen = open("announcement", "{\"name\":\"Drill\"}");
        // A missing meeting_datetime hides both the value and its title label.
        assertEquals(View.GONE, screen.findViewById(R.id.tvDateTime).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tvDateTimeTitle).getVisibility());
    }

    @Test
    public void announcementAlarmPlaysDefaultSoundAndMuteToggles() throws Exception {
        AnnouncementRequestActivity screen = open("announcement", "{\"is_alarm\":1}");
        // With is_alarm 1 and no audio_url, the default alarm plays; startJs gave it a preparation
        // delay of 0, so it is already playing when open returns.
        assertTrue(screen.mMediaPlayer.isPlaying());

        // Each tap toggles playback and swaps the icon: paused shows ic_volume_off and playing
        // shows ic_volume_up.
        screen.ivMute.performClick();
        assertFalse(screen.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_volume_off, shadowOf(screen.ivMute.getDrawable()).getCreatedFromResId());
        screen.ivMute.performClick();
        assertTrue(screen.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_volume_up, shadowOf(screen.ivMute.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void announcementPlaysNoDefaultSoundAtZeroAlarmVolume() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        AnnouncementRequestActivity screen = open("announcement", "{\"is_alarm\":1}");
        // With alarm volume 0 in place of startJs's 5, the player still exists but is never
        // started.
        assertFalse(screen.mMediaPlayer.isPlaying());
    }

    @Test
    public void announcementOpensSilentlyWhenDefaultAlarmCannotBeSet() throws Exception {
        // The registered IOException makes setting the default alarm as the data source throw; the
        // screen still opens, with mMediaPlayer left null.
        ShadowMediaPlayer.addException(defaultAlarm(), new IOException("no alarm sound"));
        AnnouncementRequestActivity screen = open("announcement", "{\"is_alarm\":1}");
        assertNull(screen.mMediaPlayer);
    }

    @Test
    public void announcementFallsBackToDefaultAlarmWhenAudioUrlFails() throws Exception {
        AnnouncementRequestActivity invalid = open("announcement", "{\"is_alarm\":1,\"audio_url\":\"not an address\"}");
        // An address that cannot be used falls back at once to the default alarm, which then
        // plays.
        assertEquals(defaultAlarm(), shadowOf(invalid.mMediaPlayer).getDataSource());
        assertTrue(invalid.mMediaPlayer.isPlaying());

        AnnouncementRequestActivity unreachable = open("announcement", "{\"is_alarm\":1,\"audio_url\":\"" + slowAudio() + "\"}");
        // An IO error reported while the slow URL is still preparing makes the screen play the
        // default alarm; the field is read again after the error.
        shadowOf(unreachable.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(defaultAlarm(), shadowOf(unreachable.mMediaPlayer).getDataSource());
        assertTrue(unreachable.mMediaPlayer.isPlaying());
    }

    @Test
    public void remoteAudioBuffersOffTheUiThreadThenPlays() throws Exception {
        for (String type : Arrays.asList("announcement", "gatekeeperrequest")) {
            long before = SystemClock.uptimeMillis();
            Activity screen = open(type, "{\"is_alarm\":1,\"audio_url\":\"" + slowAudio() + "\"}");
            MediaPlayer player = screen instanceof GatekeeperRequestActivity
                    ? ((GatekeeperRequestActivity) screen).mMediaPlayer : ((AnnouncementRequestActivity) screen).mMediaPlayer;
            // uptimeMillis follows Robolectric's fake clock, so less than 3000 ms elapsed means
            // open did not wait out the 3000 ms prepare.
            assertTrue(SystemClock.uptimeMillis() - before < 3000);
            assertFalse(player.isPlaying());
            // Advancing three seconds completes the prepare, and playback then starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(player.isPlaying());
        }
    }

    @Test
    public void announcementWithMalformedJsonFillsNothingButKeepsMute() throws Exception {
        AnnouncementRequestActivity screen = open("announcement", "not json");
        // Unparseable data leaves the title empty and attaches no close listener, yet the mute
        // button is still wired.
        assertEquals("", text(screen, R.id.tvTitle));
        assertFalse(screen.findViewById(R.id.ivClose).hasOnClickListeners());
        assertTrue(screen.ivMute.hasOnClickListeners());
    }

    @Test
    public void announcementLoadsPhotoFromImageUrl() throws Exception {
        // The photo comes over real HTTP from servePhoto, so this test needs a free local port and
        // the PNG file on disk.
        Activity screen = open("announcement", "{\"image_url\":\"" + servePhoto() + "\"}");
        ImageView photo = screen.findViewById(R.id.ivPhoto);
        awaitImage(photo);
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void meetingRequestCloseReachesJsUnderItsType() throws Exception {
        Activity screen = open("meetingrequest", "{\"name\":\"Standup\"}");
        assertEquals("Standup", text(screen, R.id.tvTitle));
        screen.findViewById(R.id.ivClose).performClick();
        // The event carries the type string passed to show, even though this screen reuses the
        // announcement screen's code.
        assertEquals(Arrays.asList("meetingrequest {\"name\":\"Standup\",\"event\":\"close\"}"), events);
        assertTrue(screen.isFinishing());
    }

    // Gatekeeper screen

    @Test
    public void gatekeeperFillsVerifiedRequest() throws Exception {
        Activity screen = open("gatekeeperrequest",
                "{\"title\":\"At the gate\",\"name\":\"Ann\",\"contact\":\"555\",\"is_verify\":1}");
        assertEquals("At the gate", text(screen, R.id.tvTitle));
        assertEquals("Ann", text(screen, R.id.tvName));
        assertEquals("555", text(screen, R.id.tvNumber));
        // is_verify 1 makes both the info text and the bottom bar visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvInfo).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layBottom).getVisibility());
    }

    @Test
    public void gatekeeperUnverifiedWithoutPhotoOrPlayableAudioHidesThemAndPlaysNothing() throws Exception {
        GatekeeperRequestActivity screen = open("gatekeeperrequest", "{\"name\":\"Ann\",\"is_alarm\":1}");
        assertEquals(View.GONE, screen.findViewById(R.id.tvInfo).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layBottom).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ivUserPhoto).getVisibility());
        // Unlike the announcement screen, this screen never falls back to the default alarm: no
        // usable audio means mMediaPlayer is null.
        assertNull(screen.mMediaPlayer);

        GatekeeperRequestActivity invalidAudio = open("gatekeeperrequest", "{\"is_alarm\":1,\"audio_url\":\"not an address\"}");
        assertNull(invalidAudio.mMediaPlayer);
        GatekeeperRequestActivity unreachable = open("gatekeeperrequest", "{\"is_alarm\":1,\"audio_url\":\"" + slowAudio() + "\"}");
        shadowOf(unreachable.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // After the error, mMediaPlayer is null.
        assertNull(unreachable.mMediaPlayer);
    }

    @Test
    public void gatekeeperCallEmitsAndStaysOpen() throws Exception {
        Activity screen = open("gatekeeperrequest", "{\"name\":\"Ann\"}");
        screen.findViewById(R.id.ivCall).performClick();
        assertEquals(Arrays.asList("gatekeeperrequest {\"name\":\"Ann\",\"event\":\"call\"}"), events);
        // Call emits its event but keeps the screen open, unlike the three actions tested next.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void gatekeeperAcceptRejectAndCloseEmitAndEnd() throws Exception {
        // buttons and names are parallel arrays: index i pairs a view id with the event name it
        // must emit.
        int[] buttons = {R.id.btnAccept, R.id.btnReject, R.id.ivClose};
        String[] names = {"accept", "reject", "close"};
        for (int i = 0; i < buttons.length; i++) {
            // Clearing events on each pass isolates one button's emit, and each pass opens a fresh
            // screen because the previous one finished.
            events.clear();
            Activity screen = open("gatekeeperrequest", "{\"is_verify\":1}");
            screen.findViewById(buttons[i]).performClick();
            assertEquals(Arrays.asList("gatekeeperrequest {\"is_verify\":1,\"event\":\"" + names[i] + "\"}"), events);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void gatekeeperPhotoTapOpensFullImageThatOnlyItsCloseButtonCloses() throws Exception {
        Activity screen = open("gatekeeperrequest", "{\"image_url\":\"" + servePhoto() + "\"}");
        ImageView photo = screen.findViewById(R.id.ivUserPhoto);
        assertEquals(View.VISIBLE, photo.getVisibility());
        awaitImage(photo);
        assertNotNull(photo.getDrawable());

        // Tapping the loaded photo shows a dialog with its own image view, which loads separately.
        photo.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        awaitImage(dialog.findViewById(R.id.dialog_imageview));
        assertNotNull(((ImageView) dialog.findViewById(R.id.dialog_imageview)).getDrawable());
        dialog.onBackPressed();
        // Back does not close the dialog, so it is not cancelable; only btnClose dismisses it.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
    }
}
