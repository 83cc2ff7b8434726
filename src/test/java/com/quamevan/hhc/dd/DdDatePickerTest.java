/*
 * Checks DdDatePicker's two outcomes, each delivered through the callback into results: OK passes
 * the picked date back as a string, and cancel passes null.
 */
package com.quamevan.hhc.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DdDatePickerTest {

    /**
     * Collects every callback value in order, so a second call would show up as an extra entry.
     */
    private final List<String> results = new ArrayList<>();

    private DatePickerDialog open(String current) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback appends each result; the dialog it opens is taken as the latest one shown.
        DdDatePicker.show(activity, "Date", current, results::add);
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void okGivesTheShownDateInTheDdForm() {
        DatePickerDialog dialog = open("2024-3-7");
        assertEquals(2024, dialog.getDatePicker().getYear());
        // DatePicker months count from 0, so March in "2024-3-7" reads back as 2.
        assertEquals(2, dialog.getDatePicker().getMonth());
        dialog.getDatePicker().updateDate(2025, 11, 31);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The picker's zero-based month comes back one higher in the string: 2025, 11, 31 gives
        // "2025-12-31".
        assertEquals(List.of("2025-12-31"), results);
    }

    @Test
    public void cancelGivesNullOnce() {
        // An unparseable date still opens the dialog.
        DatePickerDialog dialog = open("not a date");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Exactly one entry: cancel must not be followed by a further callback.
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
