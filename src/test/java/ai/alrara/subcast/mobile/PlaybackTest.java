/*
 * Tests native podcast audio through the podcastAudio command, the now-playing notification with
 * its controls, and keeping the WebView running in the background. A shadowed decoder gives ten
 * minutes of audio for every source except one URL, which fails with an IOException. The shadow of
 * each created player is kept in creation order for the volume and playing checks. State comes
 * back as podcast-audio events on handler 5, read with audio(), which first idles the main looper
 * for 200 ms so that posted work and timers run.
 */
package ai.alrara.subcast.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alrara.subcast.mobileplugin.PlaybackService;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.ActivityRunnable;

public class PlaybackTest extends AppTest {
    /**
     * Filled by the create listener, so players.get(0) is the first MediaPlayer this test created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void decoder() {
        // The device's decoder: ten minutes of audio from any source but a missing one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 100));
        // The exception is registered for this exact data source, so only this URL fails to
        // prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://ex.org/missing.mp3"), new IOException("404"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Runs a podcastAudio command; answers the last "podcast-audio" event. */
    private JSONObject audio(String args) throws Exception {
        invoke("podcastAudio", args);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Returns the latest event on handler 5, so the test must have listened with 5; a command
        // that sends no event hands back the previous one.
        return (JSONObject) answer(5);
    }

    @Test
    public void nativeAudioPlaysSeeksPausesAndKeepsTheCheckpoint() throws Exception {
        start(null);
        listen("podcast-audio", 5);
        // The arguments are lenient JSON with unquoted keys and single quotes. Preparing at value
        // 30 reports a 600 s duration, from the decoder's 600,000 ms, and a time of 30.
        JSONObject state = audio("{action:'prepare',session:'s1',episodeId:'ep1',url:'https://ex.org/ep1.mp3',value:30}");
        assertEquals(600, state.getDouble("duration"), 0);
        assertEquals(30, state.getDouble("time"), 0);
        // The revision of a play command comes back in the state.
        state = audio("{action:'play',session:'s1',revision:3}");
        assertTrue(state.getBoolean("playing"));
        assertEquals(3, state.getInt("revision"));
        // A negative seek is clamped to 0.
        assertEquals(0, audio("{action:'seek',session:'s1',value:-5}").getDouble("time"), 0);
        audio("{action:'mute',session:'s1',value:1}");
        // Muting sets the first player's left volume to 0.
        assertEquals(0f, players.get(0).getLeftVolume(), 0);
        assertFalse(audio("{action:'toggle',session:'s1'}").getBoolean("playing"));
        // A play for a different session leaves s1's player paused.
        audio("{action:'play',session:'other'}");
        assertFalse(players.get(0).isReallyPlaying());
        audio("{action:'seek',session:'s1',value:12.5}");
        // The checkpoint after the pause keeps the episode id and the exact paused time.
        double paused = audio("{action:'pause',session:'s1'}").getDouble("time");
        invoke("getPodcastCheckpoint", "{}");
        assertEquals("ep1", ((JSONObject) answer(1)).get("episodeId"));
        assertEquals(paused, ((JSONObject) answer(1)).getDouble("time"), 0);
    }

    @Test
    public void nativeAudioSourcesAndTheirFailures() throws Exception {
        start(null);
        listen("podcast-audio", 5);
        File file = new File(activity.getCacheDir(), "ep 2.mp3");
        Files.write(file.toPath(), new byte[64]);
        JSONObject state = audio("{action:'prepare',session:'s2',episodeId:'ep2',url:'file://" + file.getPath() + "'}");
        assertEquals(600, state.getDouble("buffer"), 0);
        // An ftp URL does not replace the current session, so a status call with an empty session
        // still reports s2.
        audio("{action:'prepare',session:'s3',url:'ftp://ex.org/ep3.mp3'}");
        assertEquals("s2", audio("{action:'status',session:''}").get("session"));
        // The URL registered to throw ends in a failed event.
        state = audio("{action:'prepare',session:'s4',url:'https://ex.org/missing.mp3'}");
        assertEquals("failed", state.get("event"));
        audio("{action:'prepare',session:'s5',url:'https://ex.org/ep5.mp3'}");
        // After dispose, a status call sends no podcast-audio event, so the count of handler 5
        // calls does not change.
        audio("{action:'dispose',session:'s5'}");
        long events = page().stream().filter(sent -> sent.startsWith("window[\"_5\"]")).count();
        audio("{action:'status',session:''}");
        assertEquals(events, page().stream().filter(sent -> sent.startsWith("window[\"_5\"]")).count());
    }

    @Test
    public void nowPlayingShowsTheNotificationAndRoutesItsControls() throws Exception {
        start(null);
        listen("podcast-audio", 5);
        listen("media-control", 6);
        invoke("nowPlaying", "{title:'Episode 1',artist:'Show',playing:true,position:12,duration:600,"
            + "skipBackward:15,skipForward:30}");
        // nowPlaying asks for the playback service, and the test then starts that service by hand
        // from the recorded intent, as Android would.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<PlaybackService> controller =
            Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1);
        PlaybackService service = controller.get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification carries the title and three actions, and the session reports playing at
        // 12 s, which is 12,000 ms.
        assertEquals("Episode 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, notification.actions.length);
        assertEquals(PlaybackState.STATE_PLAYING, service.getState().getState());
        assertEquals(12_000, service.getState().getPosition());

        // The page plays: the notification's skip back goes to it.
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        // Action 0, sent back into the service while the page plays, reaches the page as a
        // media-control skip of -15, the negative of skipBackward.
        assertEquals("skip", ((JSONObject) answer(6)).get("action"));
        assertEquals(-15, ((JSONObject) answer(6)).getDouble("value"), 0);

        // PodcastAudio plays: the session's pause and headphones unplugged go to it.
        audio("{action:'prepare',session:'s1',url:'https://ex.org/ep1.mp3'}");
        audio("{action:'play',session:'s1'}");
        // With native audio playing, the session's pause goes to PodcastAudio as a remote event,
        // and the session state turns paused.
        service.getControls().onPause();
        assertEquals("remote", ((JSONObject) answer(5)).get("event"));
        assertEquals(PlaybackState.STATE_PAUSED, service.getState().getState());
        audio("{action:'play',session:'s1'}");
        // An audio-becoming-noisy broadcast, delivered once the looper idles, interrupts native
        // playback.
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("interrupted", ((JSONObject) answer(5)).get("event"));

        // Clearing now-playing removes every notification and stops the service, and once
        // destroyed the service's static handle is null.
        invoke("clearNowPlaying", "{}");
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertNull(PlaybackService.Companion.getService());
    }

    @Test
    public void backgroundKeepsTheWebViewRunningWhilePlaying() throws Exception {
        // Built without start() so the test can drive each lifecycle step; activity is set so that
        // invoke and listen reach it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        listen("lifecycle", 8);
        invoke("nowPlaying", "{title:'Episode',playing:true}");
        // While playing, a pause reports background to the page but does not resume the WebView at
        // once; after 450 ms of looper time the deferred resume has run.
        controller.pause();
        assertEquals("background", ((JSONObject) answer(8)).get("state"));
        assertFalse(shadowOf(activity.webView).wasOnResumeCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled());
        ActivityRunnable resume = activity.pendingBackgroundTask;
        controller.stop();
        // Stopping replaces the pending background task with a different one.
        assertNotSame(resume, activity.pendingBackgroundTask);
        controller.restart().resume();
        // Coming back reports foreground and clears pausedForBackground.
        assertEquals("foreground", ((JSONObject) answer(8)).get("state"));
        assertFalse(activity.pausedForBackground);

        // A pause within the transition belongs to it; one after it is the user's, and ends the background resume.
        controller.pause();
        invoke("nowPlaying", "{title:'Episode',playing:false}");
        // A pause reported right after going to the background counts as part of that transition
        // and sets pausedForBackground.
        assertTrue(activity.pausedForBackground);
        invoke("nowPlaying", "{title:'Episode',playing:true}");
        // Four seconds later, a pause counts as the user's own and clears the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        invoke("nowPlaying", "{title:'Episode',playing:false}");
        assertFalse(activity.pausedForBackground);
    }
}
