/*
 * Exercises logDBHelper against a real SQLite file in Robolectric's app sandbox: adding rows,
 * reading them all, reading one by id, and clearing.
 */
package com.teldarel.weighingbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class logDBHelperTest {

    @Test
    public void addsReadsAllReadsByIdAndClears() {
        Context context = RuntimeEnvironment.getApplication();
        logDBHelper helper = new logDBHelper(context);
        helper.addWeightCaptureInstanceToLog(new WeightCaptureInstance("01/02/2026", "09:00", "+0012.50 kg"));
        helper.addWeightCaptureInstanceToLog(new WeightCaptureInstance("01/02/2026", "09:05", "+0013.00 kg"));
        // The helper keeps its rows in a database file named logDB.db under the app's database
        // path.
        assertTrue(context.getDatabasePath("logDB.db").isFile());

        ArrayList<WeightCaptureInstance> all = helper.getAllWeightCaptureInstanceFromLog();
        // The full read returns the rows in insertion order, so the first row added comes first.
        assertEquals(2, all.size());
        assertEquals("01/02/2026 09:00 +0012.50 kg\n", all.get(0).composeDisplayString());
        // Ids start at 1 and follow insertion, so the second row added has id 2.
        WeightCaptureInstance second = helper.getWeightCaptureInstanceFromLogById(2);
        assertEquals("01/02/2026 09:05 +0013.00 kg\n", second.composeDisplayString());

        helper.clearLog();
        assertEquals(0, helper.getAllWeightCaptureInstanceFromLog().size());
        // After clearLog a new row gets id 1 again, so clearing restarts the numbering as well as
        // removing the rows.
        helper.addWeightCaptureInstanceToLog(new WeightCaptureInstance("02/02/2026", "10:00", "+0001.00 kg"));
        assertEquals("+0001.00 kg", helper.getWeightCaptureInstanceFromLogById(1).getWeight());
    }
}
