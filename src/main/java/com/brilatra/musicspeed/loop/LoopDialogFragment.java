/*
 * Shows a dialog for editing an audio loop's start and end as minute, second and millisecond
 * number pickers, with initial values read from the host activity through LoopController. Every
 * picker change goes through one listener that edits the start or end Time in place, carries wraps
 * into the next unit, asks the controller whether the new value is allowed and rolls back if not.
 * After each change the pickers, the loop-length text and a marker over a seek bar are redrawn
 * from startTime and endTime, the shared state. Two buttons shift the whole loop back or forward
 * by its own length, and flinging a picker lowers volume until scrolling stops.
 */
package com.brilatra.musicspeed.loop;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.brilatra.musicspeed.utils.Time;
import com.brilatra.musicspeed.utils.ThemeUtils;
import com.brilatra.musicspeed.misc.ColorChangableNumberPicker;
import com.brilatra.musicspeedyr.R;

import java.util.ArrayList;
import java.util.List;

public class LoopDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity, which onAttach casts to this type. onCreate treats
     * Long.MIN_VALUE from getLoopStart, getLoopEnd or getDuration as "no value" and dismisses. The
     * canSetStart and canSetEnd results decide whether an edited time is kept.
     */
    public interface LoopController {
        public long getLoopStart();
        public long getLoopEnd();
        public boolean canSetStart(long ms);
        public boolean canSetEnd(long ms);
        public long getDuration();
        public void setVolume(float volume);
    }

    private ColorChangableNumberPicker startMinutePicker;
    private ColorChangableNumberPicker startSecondPicker;
    private ColorChangableNumberPicker startMsPicker;
    private ColorChangableNumberPicker endMinutePicker;
    private ColorChangableNumberPicker endSecondPicker;
    private ColorChangableNumberPicker endMsPicker;

    private Toast toast;

    /**
     * loopStart and loopEnd are only read in onCreate to build startTime and endTime. From then on
     * the Time objects are the working values, and the picker listener mutates them in place.
     */
    private long loopStart, loopEnd, duration;
    private Time startTime, endTime;

    private LinearLayout overallLayout;
    private LinearLayout startLayout;
    private LinearLayout endLayout;
    private TextView diffText;
    
    private View seekBar, loopLocation;
    /**
     * Stays 0 until the global layout listener measures the seek bar, so any marker drawn earlier
     * gets margin 0 and the 2 px minimum width.
     */
    private int seekBarWidth;

    private LoopController controller;

    // Disabled briefly after an IME "done" action so typed values don't trigger rollover
    private boolean updateEnabled = true;

    /**
     * Every leaf TextView found inside the six pickers, gathered so the same editor-action
     * listener can be attached to each one.
     */
    private List<TextView> timeViews = new ArrayList<TextView>();

    /**
     * Returning false lets the picker still handle the done action itself, so a typed value is
     * committed. Posting the reset defers re-enabling until the current message is finished, so
     * value changes raised while that action is handled see updateEnabled as false and skip the
     * carry logic.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateEnabled = false;
                handler.post(resetUpdateRunnable);
            }
            return false;
        }
    };

    private Handler handler = new Handler();
    private Runnable resetUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateEnabled = true;
        }
    };

    /**
     * Shared by all six pickers. A fling drops playback volume to 0.3, and returning to idle
     * restores full volume. onPause also restores it in case the dialog is paused mid-fling.
     */
    NumberPicker.OnScrollListener scrollListener = new NumberPicker.OnScrollListener() {
        @Override
        public void onScrollStateChange(NumberPicker view, int scrollState) {
            if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_FLING) {
                controller.setVolume(.3f);
            } else if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE){
                controller.setVolume(1f);

            }

        }
    };

    /**
     * Moves the loop back by its own length while keeping the length. For example, start 10000 and
     * end 14000 give diff 4000 and newStart 6000, so the loop becomes 6000–10000. A negative start
     * or one the controller refuses only shows the invalid-time toast.
     */
    View.OnClickListener previousMeasureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long endT = endTime.getTotalMilliseconds();
            long startT = startTime.getTotalMilliseconds();
            long diff = endT - startT;

            long newStart = startT - diff;
            if (newStart < 0 || !controller.canSetStart(newStart)) {
                showToast(getActivity().getResources().getString(R.string.toast_invalid_loop_time));
            } else {
                controller.canSetEnd(startT);
                startTime = new Time(newStart);
                endTime = new Time(startT);
                updatePickers();
                updateDiffText();
                updateLoopLocation();
            }
        }
    };

    /**
     * The mirror of the previous-measure button. Start 10000 and end 14000 give newEnd 18000, so
     * the loop becomes 14000–18000. It is rejected when the new end passes duration or the
     * controller refuses it.
     */
    View.OnClickListener nextMeasureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long endT = endTime.getTotalMilliseconds();
            long startT = startTime.getTotalMilliseconds();
            long diff = endT - startT;

            long newEnd = endT + diff;

            if (newEnd > duration || !controller.canSetEnd(newEnd)) {
                showToast(getActivity().getResources().getString(R.string.toast_invalid_loop_time));
            } else {

                controller.canSetStart(endT);
                startTime = new Time(endT);
                endTime = new Time(newEnd);
                updatePickers();
                updateDiffText();
                updateLoopLocation();

            }
        }
    };

    /**
     * Handles every picker. It picks the start or end Time by picker identity, edits it in place,
     * and keeps a separate backup copy so a rejected edit can be undone.
     */
    NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
        private void showInvalidToast() {
            showToast(getActivity().getResources().getString(R.string.toast_invalid_loop_time));
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            boolean sendToController = false;
            Time t;
            if (picker == endMinutePicker || picker == endSecondPicker || picker == endMsPicker) {
                t = endTime;
            } else {
                t = startTime;
            }
            // A fresh Time built from the total milliseconds, needed because t is the same object
            // as the field and the edits below change it directly.
            Time backup = new Time(t.getTotalMilliseconds());

            // Minutes changed
            if (picker == endMinutePicker || picker == startMinutePicker) {
                t.setMinutes(newVal);
                long ms = t.getTotalMilliseconds();
                if (picker == endMinutePicker) {
                    // The controller is consulted before the range check. The edit is accepted
                    // only when all three conditions hold.
                    if (controller.canSetEnd(ms) && ms >= 0 && ms <= duration) {
                        sendToController = true;
                    }
                } else {
                    if (controller.canSetStart(ms) && ms >= 0 && ms <= duration) {
                        sendToController = true;
                    }
                }
            }
            // If rolling over seconds
            if (picker == endSecondPicker || picker == startSecondPicker) {
                t.setSeconds(newVal);
                // The second pickers wrap, so 59→0 or 0→59 is read as a carry into minutes. For
                // example, 1:59.500 scrolled forward becomes 2:00.500. The carry is skipped while
                // updateEnabled is false, so a value typed through the keyboard is taken
                // literally.
                if (oldVal == 59 && newVal == 0 && updateEnabled) {
                    t.setMinutes(t.getMinutes() + 1);
                }
                if (oldVal == 0 && newVal == 59 && updateEnabled) {
                    t.setMinutes(t.getMinutes() - 1);
                }

                long ms = t.getTotalMilliseconds();
                if (picker == endSecondPicker) {
                    if (controller.canSetEnd(ms) && ms >= 0 && ms <= duration) {
                        sendToController = true;
                    }
                } else {
                    if (controller.canSetStart(ms) && ms >= 0 && ms <= duration) {
                        sendToController = true;
                    }
                }
            }
            // if rolling over milliseconds
            if (picker == endMsPicker || picker == startMsPicker) {
                t.setMilliseconds(newVal);
                // A millisecond wrap carries into seconds, and through a seconds wrap into
                // minutes. For example, 0:59.999 scrolled forward becomes 1:00.000, and 1:00.000
                // scrolled back becomes 0:59.999.
                if (oldVal == 999 && newVal == 0 && updateEnabled) {
                    if (t.getSeconds() == 59) {
                        t.setMinutes(t.getMinutes() + 1);
                        t.setSeconds(0);
                    } else {
                        t.setSeconds(t.getSeconds() + 1);
                    }
                }
                if (oldVal == 0 && newVal == 999 && updateEnabled) {
                    if (t.getSeconds() == 0) {
                        t.setMinutes(t.getMinutes() - 1);
                        t.setSeconds(59);
                    } else {
                        t.setSeconds(t.getSeconds() - 1);
                    }
                }

                long ms = t.getTotalMilliseconds();
                if (picker == endMsPicker) {
                    if (controller.canSetEnd(ms) && ms >= 0 && ms <= duration) {
                        sendToController = true;
                    }
                } else {
                    if (controller.canSetStart(ms) && ms >= 0 && ms <= duration) {
                        sendToController = true;
                    }
                }
            }

            // On rejection the field is pointed back at the untouched backup rather than the
            // edited t. The redraw below then snaps the pickers back to the previous value.
            if (!sendToController) {
                if (picker == endMinutePicker || picker == endSecondPicker || picker == endMsPicker) {
                    endTime = backup;
                } else {
                    startTime = backup;
                }

                showInvalidToast();
            }
            // Always runs, after both accepted and rejected edits, so pickers show any carried
            // units and the text and marker match the current times.
            updatePickers();
            updateDiffText();
            updateLoopLocation();
        }
    };

    /**
     * Writes all six pickers from startTime and endTime. Both the rollover carries and the
     * rollbacks rely on this to show the result.
     */
    private void updatePickers() {
        startMinutePicker.setValue(startTime.getMinutes());
        startSecondPicker.setValue(startTime.getSeconds());
        startMsPicker.setValue(startTime.getMilliseconds());

        endMinutePicker.setValue(endTime.getMinutes());
        endSecondPicker.setValue(endTime.getSeconds());
        endMsPicker.setValue(endTime.getMilliseconds());
    }

    /**
     * Cancels any toast still showing first, so repeated invalid edits replace the message instead
     * of queueing several.
     */
    public void showToast(String toastText) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Relies on controller being set by onAttach, which the fragment lifecycle runs before
     * onCreate. startTime and endTime must exist before onCreateDialog, which reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loopStart = controller.getLoopStart();
        loopEnd = controller.getLoopEnd();

        startTime = new Time(loopStart);
        endTime = new Time(loopEnd);


        duration = controller.getDuration();

        // Long.MIN_VALUE is the marker for a value the controller cannot supply. In that case the
        // dialog closes instead of editing meaningless times.
        if (duration == Long.MIN_VALUE || loopStart == Long.MIN_VALUE || loopEnd == Long.MIN_VALUE) {
            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (controller != null) {
            controller.setVolume(1f);
        }
    }

    /**
     * The host context must implement LoopController, or this cast throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        controller = (LoopController)context;
    }


    /**
     * Gives the loop length as a Time. It is negative if end comes before start.
     */
    private Time difference(Time bTime, Time eTime) {
        long bMs = bTime.getTotalMilliseconds();
        long eMs = eTime.getTotalMilliseconds();
        return new Time(eMs - bMs);
    }

    /**
     * Shown as minutes, then seconds padded to two digits, then milliseconds padded to three, e.g.
     * parts 1, 5 and 250 give "1:05.250".
     */
    private void updateDiffText() {
        Time t = difference(startTime, endTime);

        diffText.setText(t.getMinutes() + ":" + String.format("%02d", t.getSeconds())
                + "." + String.format("%03d", t.getMilliseconds()));
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean darkMode = ThemeUtils.isDarkTheme(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), darkMode ? R.style.DialogStyleDark : R.style.DialogStyleLight);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_loop, null);

        builder.setView(view);

        ImageButton previousMeasureButton = view.findViewById(R.id.button_previous_measure);
        ImageButton nextMeasureButton = view.findViewById(R.id.button_next_measure);
        nextMeasureButton.setOnClickListener(nextMeasureListener);
        previousMeasureButton.setOnClickListener(previousMeasureListener);

        startLayout = view.findViewById(R.id.start_layout);
        endLayout = view.findViewById(R.id.end_layout);
        overallLayout = view.findViewById(R.id.overall_layout);
        diffText = view.findViewById(R.id.text_diff);

        seekBar = view.findViewById(R.id.loop_seek_bar);
        loopLocation = view.findViewById(R.id.loop_location);

        // Already valid here because onCreate built both Time objects before the dialog is
        // created.
        updateDiffText();

        NumberPicker.Formatter msFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%03d", i);
            }
        };

        NumberPicker.Formatter secondFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d", i);
            }
        };

        // One divider colour shared by all six pickers.
        int color = ResourcesCompat.getColor(getActivity().getResources(), R.color.md_grey_300, null);

        startMinutePicker = view.findViewById(R.id.loop_start_min_picker);
        // Minutes go up to 999 and do not wrap, so scrolling past either end stops there instead
        // of jumping.
        startMinutePicker.setMaxValue(999);
        startMinutePicker.setMinValue(0);
        startMinutePicker.setValue(startTime.getMinutes());
        startMinutePicker.setWrapSelectorWheel(false);
        startMinutePicker.setOnValueChangedListener(valueChangeListener);
        startMinutePicker.setDividerColor(color);
        startMinutePicker.setOnScrollListener(scrollListener);
        collectTextViews(startMinutePicker);


        // The second and millisecond pickers keep their default wrapping. This produces the 59→0
        // and 999→0 jumps that the change listener treats as carries.
        startSecondPicker = view.findViewById(R.id.loop_start_sec_picker);
        startSecondPicker.setMaxValue(59);
        startSecondPicker.setMinValue(0);
        startSecondPicker.setFormatter(secondFormatter);
        startSecondPicker.setValue(startTime.getSeconds());
        startSecondPicker.setOnValueChangedListener(valueChangeListener);
        startSecondPicker.setDividerColor(color);
        startSecondPicker.setOnScrollListener(scrollListener);
        collectTextViews(startSecondPicker);

        startMsPicker = view.findViewById(R.id.loop_start_ms_picker);
        startMsPicker.setMaxValue(999);
        startMsPicker.setMinValue(0);
        startMsPicker.setFormatter(msFormatter);
        startMsPicker.setValue(startTime.getMilliseconds());
        startMsPicker.setOnValueChangedListener(valueChangeListener);
        startMsPicker.setDividerColor(color);
        startMsPicker.setOnScrollListener(scrollListener);
        // Holding a millisecond picker steps it every 50 ms, so long presses cover the 0–999 range
        // faster.
        startMsPicker.setOnLongPressUpdateInterval(50);
        collectTextViews(startMsPicker);

        endMinutePicker = view.findViewById(R.id.loop_end_min_picker);
        endMinutePicker.setMaxValue(999);
        endMinutePicker.setMinValue(0);
        endMinutePicker.setValue(endTime.getMinutes());
        endMinutePicker.setWrapSelectorWheel(false);
        endMinutePicker.setOnValueChangedListener(valueChangeListener);
        endMinutePicker.setDividerColor(color);
        endMinutePicker.setOnScrollListener(scrollListener);
        collectTextViews(endMinutePicker);

        endSecondPicker = view.findViewById(R.id.loop_end_sec_picker);
        endSecondPicker.setMaxValue(59);
        endSecondPicker.setMinValue(0);
        endSecondPicker.setFormatter(secondFormatter);
        endSecondPicker.setValue(endTime.getSeconds());
        endSecondPicker.setOnValueChangedListener(valueChangeListener);
        endSecondPicker.setDividerColor(color);
        endSecondPicker.setOnScrollListener(scrollListener);
        collectTextViews(endSecondPicker);

        endMsPicker = view.findViewById(R.id.loop_end_ms_picker);
        endMsPicker.setMaxValue(999);
        endMsPicker.setMinValue(0);
        endMsPicker.setFormatter(msFormatter);
        endMsPicker.setValue(endTime.getMilliseconds());
        endMsPicker.setOnValueChangedListener(valueChangeListener);
        endMsPicker.setDividerColor(color);
        endMsPicker.setOnScrollListener(scrollListener);
        endMsPicker.setOnLongPressUpdateInterval(50);
        collectTextViews(endMsPicker);

        // Must come after every collectTextViews call, since it only reaches views already in
        // timeViews.
        setEditorListeners();

        // The OK handler is empty, so the button only closes the dialog. Edits have already gone
        // through the controller checks as they were made.
        builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );

        AlertDialog dialog = builder.create();

        // The seek bar has no width yet at this point, so marker placement waits for the first
        // layout pass.
        addLayoutListener();

        return dialog;
    }

    /**
     * Does nothing when the view's layout params carry no margins.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Reads the seek bar width once, after its first layout. It then removes itself, using the
     * renamed removal method from Jelly Bean onward, and places the marker with the real width.
     */
    @SuppressWarnings("deprecation")
    private void addLayoutListener() {
        seekBar.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        seekBarWidth = seekBar.getWidth();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            seekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        else {
                            seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        updateLoopLocation();
                    }
                });
    }

    /**
     * Maps the loop onto the seek bar in pixels. For example, width 600, duration 200000, start
     * 50000 and length 4000 give a left margin of 150 and a width of 12. The width is raised to 2
     * px so a very short loop stays visible.
     */
    private void updateLoopLocation() {
        double fraction = (double)startTime.getTotalMilliseconds() / duration;
        int marginLeft = (int)Math.round(seekBarWidth * fraction);
        setMargins(loopLocation, marginLeft, 0, 0, 0);

        fraction = (double)difference(startTime, endTime).getTotalMilliseconds() / duration;
        int width = (int)Math.round(seekBarWidth * fraction);
        if (width <= 2) {
            width = 2;
        }
        loopLocation.getLayoutParams().width = width;

    }

    /**
     * Walks the view tree recursively, collecting leaf TextViews, such as a picker's input field,
     * and descending into nested groups.
     */
    private void collectTextViews(ViewGroup v) {
        int count = v.getChildCount();
        for (int i = 0 ; i < count; i++) {
            View child = v.getChildAt(i);
            if (child instanceof ViewGroup) {
                collectTextViews((ViewGroup)child);
            } else if (child instanceof TextView) {
                timeViews.add((TextView)child);
            }
        }
    }
    /**
     * Gives each collected text view the same done-action listener that briefly turns off carry
     * handling.
     */
    private void setEditorListeners() {
        int size = timeViews.size();
        for (int i = 0; i < size; i++) {
            timeViews.get(i).setOnEditorActionListener(editorActionListener);
        }
    }


}
