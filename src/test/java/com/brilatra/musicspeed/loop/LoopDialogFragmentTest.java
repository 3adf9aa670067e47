/*
 * Robolectric tests drive MainActivity and its loop dialog the way a user would, checking
 * controller bounds, wheel values, toasts, marker geometry, volume and theme. launch registers a
 * fake track length with ShadowMediaPlayer, builds the activity through setup, idles the main
 * looper and looks the dialog up by its "loop" tag. The helpers read the six wheels, which hold
 * minutes, seconds and milliseconds for the start and for the end. turn calls the dialog's
 * listener by hand, because NumberPicker.setValue does not notify its listener.
 */
package com.brilatra.musicspeed.loop;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brilatra.musicspeed.MainActivity;
import com.brilatra.musicspeedyr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoopDialogFragmentTest {

    /**
     * Kept so tests can move the lifecycle on, as the fling test does with pause.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private LoopDialogFragment dialog;

    /** Starts the app on a track of the given length, as a VIEW intent would. */
    private void launch(int durationMs) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A length of zero or less launches with no data, so MainActivity gets no player and shows
        // no dialog.
        if (durationMs > 0) {
            Uri track = Uri.parse("file:///sdcard/track.mp3");
            // The device's decoder part: the length that it reads from the file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), track),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            intent.setData(track);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the posted dialog transaction so findFragmentByTag can see it.
        ShadowLooper.idleMainLooper();
        activity = controller.get();
        dialog = (LoopDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loop");
    }

    private NumberPicker picker(int id) {
        return dialog.getDialog().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /** Turns a wheel to a value, as the wheel itself does: value first, then the listener. */
    private void turn(int id, int value) {
        NumberPicker p = picker(id);
        int old = p.getValue();
        p.setValue(value);
        dialog.valueChangeListener.onValueChange(p, old, value);
    }

    /**
     * Values are joined unpadded as "m:s.ms-m:s.ms", so a 0 to 200000 ms loop reads
     * "0:0.0-3:20.0".
     */
    private String wheels() {
        return picker(R.id.loop_start_min_picker).getValue() + ":" + picker(R.id.loop_start_sec_picker).getValue()
                + "." + picker(R.id.loop_start_ms_picker).getValue() + "-" + picker(R.id.loop_end_min_picker).getValue()
                + ":" + picker(R.id.loop_end_sec_picker).getValue() + "." + picker(R.id.loop_end_ms_picker).getValue();
    }

    private boolean isLightTheme() {
        TypedValue value = new TypedValue();
        dialog.getDialog().getContext().getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, value, true);
        // A non-zero isLightTheme attribute means the dialog's theme is light.
        return value.data != 0;
    }

    @Test
    public void start() {
        launch(200000);
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "player")).isPlaying());
        // 200000 ms is 3 min 20 s, so the end wheels show 3, 20 and 0.
        assertEquals("0:0.0-3:20.0", wheels());
        assertEquals("3:20.000", text(R.id.text_diff));
        assertTrue(isLightTheme());
        ColorDrawable divider = ReflectionHelpers.getField(picker(R.id.loop_end_sec_picker), "mSelectionDivider");
        assertEquals(ContextCompat.getColor(activity, R.color.md_grey_300), divider.getColor());

        launch(0);
        assertNull(dialog);
    }

    @Test
    @Config(qualifiers = "night")
    public void showPlacesMarkerOverTrackInDarkTheme() {
        launch(200000);
        assertFalse(isLightTheme());
        // The start is set first, while the end is still 3:20. Then the end minute goes to 1
        // (80000 ms) and its second to 0, giving a 50000 to 60000 ms loop, 10000 ms long.
        turn(R.id.loop_start_sec_picker, 50);
        turn(R.id.loop_end_min_picker, 1);
        turn(R.id.loop_end_sec_picker, 0);

        int barWidth = dialog.getDialog().findViewById(R.id.loop_seek_bar).getWidth();
        // The ratio checks below only mean something once the bar has been laid out with a
        // non-zero width.
        assertTrue(barWidth > 0);
        ViewGroup.MarginLayoutParams marker = (ViewGroup.MarginLayoutParams)
                dialog.getDialog().findViewById(R.id.loop_location).getLayoutParams();
        assertEquals(Math.round(barWidth * 50000 / 200000.0), marker.leftMargin);
        assertEquals(Math.round(barWidth * 10000 / 200000.0), marker.width);

        // A 1 s loop is under a pixel of the bar, and the marker keeps 2 px.
        turn(R.id.loop_start_sec_picker, 59);
        // This confirms that the proportional width is below the 2 px floor, so the next assertion
        // really tests the floor.
        assertTrue(barWidth * 1000 / 200000.0 < 2);
        assertEquals(2, marker.width);
    }

    @Test
    public void editSendsWheelsToController() {
        launch(200000);
        // End minute 2 with 20 s left on its wheel gives 140000 ms, and the length readout pads
        // milliseconds to three digits.
        turn(R.id.loop_end_min_picker, 2);
        assertEquals(140000, activity.getLoopEnd());
        assertEquals("2:20.000", text(R.id.text_diff));

        // 4:20 is 260000 ms, past the 200000 ms track, so canSetEnd refuses it and the wheel goes
        // back to 2.
        turn(R.id.loop_end_min_picker, 4);
        assertEquals(140000, activity.getLoopEnd());
        assertEquals(2, picker(R.id.loop_end_min_picker).getValue());
        assertEquals("Invalid loop time", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A 3:00 start is 180000 ms, not below the 140000 ms end, so it is refused and every wheel
        // keeps its value.
        turn(R.id.loop_start_min_picker, 3);
        assertEquals(0, activity.getLoopStart());
        assertEquals("0:0.0-2:20.0", wheels());
        assertEquals("Invalid loop time", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrappingWheelsCarryAndBorrow() {
        launch(600000);
        // A 600000 ms track ends at 10:00. Turning seconds from 0 to 59 wraps down and borrows a
        // minute, giving 9:59 (599000 ms), and turning back from 59 to 0 carries it again.
        turn(R.id.loop_end_sec_picker, 59);
        assertEquals(599000, activity.getLoopEnd());
        turn(R.id.loop_end_sec_picker, 0);
        assertEquals(600000, activity.getLoopEnd());

        // The millisecond wheel borrows from the seconds the same way, so 10:00.000 becomes
        // 9:59.999.
        turn(R.id.loop_end_ms_picker, 999);
        assertEquals("0:0.0-9:59.999", wheels());
        turn(R.id.loop_end_ms_picker, 0);
        assertEquals(600000, activity.getLoopEnd());

        ShadowToast.reset();
        // Borrowing from a start of 0:00.000 gives no valid start, so the start stays 0 and the
        // toast shows.
        turn(R.id.loop_start_ms_picker, 999);
        assertEquals(0, activity.getLoopStart());
        assertEquals("Invalid loop time", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void measureButtonsMoveLoopByItsLength() {
        launch(200000);
        // Moving the 0 to 200000 ms loop back by its own length would put the start at -200000, so
        // the change is refused.
        dialog.getDialog().findViewById(R.id.button_previous_measure).performClick();
        assertEquals("Invalid loop time", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.getLoopStart());

        turn(R.id.loop_start_sec_picker, 10);
        // Setting the end minute to 0 first gives 0:20, which is still above the 10 s start, and
        // then seconds 14 makes a 10000 to 14000 ms loop, 4000 ms long.
        turn(R.id.loop_end_min_picker, 0);
        turn(R.id.loop_end_sec_picker, 14);
        // Next shifts both bounds forward by 4000 ms, and the previous button below shifts them
        // back.
        dialog.getDialog().findViewById(R.id.button_next_measure).performClick();
        assertEquals("0:14.0-0:18.0", wheels());
        assertEquals(14000, activity.getLoopStart());
        assertEquals(18000, activity.getLoopEnd());

        dialog.getDialog().findViewById(R.id.button_previous_measure).performClick();
        assertEquals("0:10.0-0:14.0", wheels());
        assertEquals(10000, activity.getLoopStart());
        assertEquals(14000, activity.getLoopEnd());
    }

    @Test
    public void flingTurnsVolumeDown() {
        launch(200000);
        ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(activity, "player"));
        NumberPicker wheel = picker(R.id.loop_end_ms_picker);
        // A fling lowers the volume to 0.3 and going idle restores 1.
        dialog.scrollListener.onScrollStateChange(wheel, NumberPicker.OnScrollListener.SCROLL_STATE_FLING);
        assertEquals(0.3f, player.getLeftVolume(), 0.001f);
        dialog.scrollListener.onScrollStateChange(wheel, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1f, player.getLeftVolume(), 0.001f);

        dialog.scrollListener.onScrollStateChange(wheel, NumberPicker.OnScrollListener.SCROLL_STATE_FLING);
        // Pausing during a fling restores full volume without an idle event.
        controller.pause();
        assertEquals(1f, player.getLeftVolume(), 0.001f);
    }

    @Test
    public void imeDoneSuspendsCarry() {
        launch(200000);
        turn(R.id.loop_start_sec_picker, 58);
        // Going from 58 to 59 first makes the next turn from 59 to 0 look like a wrap, which
        // normally carries a minute (60000 ms, as the end of this test shows).
        turn(R.id.loop_start_sec_picker, 59);
        // After Done on the typed field, the 59 to 0 change is taken as typed input with no carry,
        // so the start is 0:00.
        typedField(picker(R.id.loop_start_sec_picker)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        turn(R.id.loop_start_sec_picker, 0);
        assertEquals(0, activity.getLoopStart());

        // The carry is back once the posted reset has run.
        ShadowLooper.idleMainLooper();
        turn(R.id.loop_start_sec_picker, 58);
        turn(R.id.loop_start_sec_picker, 59);
        turn(R.id.loop_start_sec_picker, 0);
        assertEquals(60000, activity.getLoopStart());
    }

    /**
     * Finds the first EditText child of the picker, which is where NumberPicker takes typed input.
     */
    private static EditText typedField(ViewGroup picker) {
        for (int i = 0; i < picker.getChildCount(); i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        throw new AssertionError("no typed field");
    }
}
