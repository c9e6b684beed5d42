/*
 * Checks the values WeightCaptureInstance derives: the weight number, the percentage of another
 * capture, the display line, the numeric date and the ordering built on that date.
 */
package com.teldarel.weighingbt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeightCaptureInstanceTest {

    private static WeightCaptureInstance capture(String date, String time, String weight) {
        return new WeightCaptureInstance(date, time, weight);
    }

    @Test
    public void weightValueIsItsDigitsAndPercentAndDisplayLineFollow() {
        // Only the digits count: "12.5 kg" gives 125, and a weight with no digits gives 0.
        assertEquals(125, capture("", "", "12.5 kg").getWeightValue());
        assertEquals(0, capture("", "", "kg").getWeightValue());
        // 625 of 1250 is 50, printed with two decimals, right-aligned in six characters and
        // followed by the percent sign.
        assertEquals("  50.00%", capture("", "", "+0006.25 kg").getPercentWeight(capture("", "", "+0012.50 kg")));
        assertEquals("01/02/2026 09:00 +0012.50 kg\n", capture("01/02/2026", "09:00", "+0012.50 kg").composeDisplayString());
    }

    @Test
    public void dateValueUsesTheLastTwoYearDigitsSoLaterCapturesComeFirst() {
        // Two-digit year, month, day, hour and minute are joined into one number, so the year
        // outranks month and day.
        assertEquals(2312251405L, capture("25/12/2023", "14:05", "").getDateValue());
        WeightCaptureInstance in2030 = capture("01/01/2030", "09:00", "");
        WeightCaptureInstance in2029 = capture("31/12/2029", "09:00", "");
        // compareInstanceOccurence returns -1 when this capture is later, so sorting by it puts
        // newer captures first. The same date and time give 0 whatever the weight.
        assertEquals(-1, in2030.compareInstanceOccurence(in2029));
        assertEquals(1, in2029.compareInstanceOccurence(in2030));
        assertEquals(0, in2029.compareInstanceOccurence(capture("31/12/2029", "09:00", "1 kg")));
    }
}
