/*
 * Feeds RefOutputAdapter three H rows and reads back the value cell that each row's view shows.
 */
package com.norvaria.liangjun.refpropertylab.RefProperty;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.norvaria.liangjun.refpropertylab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RefOutputAdapterTest {

    @Test
    public void valuesShowSixSignificantDigitsOrTextUnchanged() {
        // A number is cut to six significant digits: 1234.5678 shows as 1234.57, and 12345678
        // shows as 12.3457E+6 with an exponent. Text that is not a number, such as abc, passes
        // through unchanged.
        String[][] shown = {{"1234.5678", "1234.57"}, {"12345678", "12.3457E+6"}, {"abc", "abc"}};
        ArrayList<RefOutput> outputs = new ArrayList<>();
        for (String[] value : shown) {
            outputs.add(new RefOutput("H", value[0], "kJ/kg"));
        }
        RefOutputAdapter adapter = new RefOutputAdapter(R.layout.output_var_adapter, RuntimeEnvironment.getApplication(), outputs);
        for (int i = 0; i < shown.length; i++) {
            // A null convertView makes the adapter inflate a fresh row each time.
            assertEquals(shown[i][1], ((TextView) adapter.getView(i, null, null).findViewById(R.id.tv_Value)).getText().toString());
        }
    }
}
