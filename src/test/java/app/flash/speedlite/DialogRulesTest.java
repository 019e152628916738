/*
 * Checks the focus-bracketing and timelapse dialogs' own rules with no camera attached. It covers
 * how saved preferences appear in the pickers, what Start writes back, and how the timelapse
 * total-time line is computed. Each test builds MainActivity with a loopback host, seeds
 * preferences, shows a dialog directly and reads its views.
 */
package app.flash.speedlite;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.camera.core.MainActivity;
import app.camera.core.R;

@RunWith(RobolectricTestRunner.class)
public class DialogRulesTest {

    /**
     * The host is saved with commit, which is synchronous, so it is in place before the activity
     * is set up.
     */
    private static MainActivity start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("camera_host", "127.0.0.1").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A NumberPicker with displayed values treats getValue() as an index into them, so this
     * returns the text the user actually sees, not the stored number.
     */
    private static String shown(View dialog, int pickerId) {
        NumberPicker picker = dialog.findViewById(pickerId);
        return picker.getDisplayedValues()[picker.getValue()];
    }

    @Test
    public void focusBracketingRestoresTheSavedChoiceAsTheEntryShownAndSendsThat() {
        MainActivity activity = start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // 17 is saved as the picture count, yet the test below expects "15" to be shown; the step
        // -2 is shown as "<<".
        prefs.edit().putInt("fb_numPics", 17).putInt("fb_focusStep", -2).apply();

        FocusBracketDialog dialog = new FocusBracketDialog();
        dialog.showFocusDialog(activity);
        assertEquals("15", shown(dialog.getView(), R.id.np_piccount));
        assertEquals("<<", shown(dialog.getView(), R.id.np_steps));

        dialog.getView().findViewById(R.id.btnStart).performClick();
        // Start saves the entry shown, so the 17 comes back as 15 and the step stays -2.
        assertEquals(15, prefs.getInt("fb_numPics", 0));
        assertEquals(-2, prefs.getInt("fb_focusStep", 0));
    }

    @Test
    public void timelapseShowsTheTotalTimeAndKeepsItsValues() {
        MainActivity activity = start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putInt("interval", 90).putInt("numPics", 3).putBoolean("skipFirst", true).apply();

        TimelapseBulbDialog dialog = new TimelapseBulbDialog();
        dialog.showFor(activity);
        View view = dialog.getView();
        TextView total = view.findViewById(R.id.tv_totaltime);
        // 3 pictures 90 s apart, the first without waiting
        assertEquals("Total time: 3 min 0 s", total.getText().toString());
        view.findViewById(R.id.cb_skip).performClick();
        // Unticking skip counts all three intervals: 3 × 90 = 270 s = 4 min 30 s.
        assertEquals("Total time: 4 min 30 s", total.getText().toString());
        ((TextView) view.findViewById(R.id.bulbTime)).setText("1200");
        // bulb ticks itself on: 3 exposures of 1200 s more
        assertEquals("Total time: 1 h 4 min 30 s", total.getText().toString());

        view.findViewById(R.id.btnStart).performClick();
        TimelapseBulbDialog again = new TimelapseBulbDialog();
        again.showFor(activity);
        // A fresh dialog reads the saved 90 s back as 1 min 30 s. Its unchanged total shows that
        // the bulb time and the skip state were saved as well.
        assertEquals(1, ((NumberPicker) again.getView().findViewById(R.id.np_minutes)).getValue());
        assertEquals(30, ((NumberPicker) again.getView().findViewById(R.id.np_seconds)).getValue());
        assertEquals("3", shown(again.getView(), R.id.np_piccount));
        assertEquals("Total time: 1 h 4 min 30 s", ((TextView) again.getView().findViewById(R.id.tv_totaltime)).getText().toString());
    }
}
