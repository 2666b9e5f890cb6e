/*
 * Checks TxpowerUtil: hexToList splits the string into two-digit bytes, each paired with its
 * signed decimal value, so D8 = 216 - 256 = -40, F4 = -12 and 04 = 4. findPositionByKey gives a
 * key's index, and 0 for a key not in the table.
 */
package com.melrelix.beaconset.utils;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TxpowerUtilTest {

    @Test
    public void tableIsReadAsSignedBytesAndLookedUpByItsHex() {
        List<Pair<String, String>> table = TxpowerUtil.hexToList("D8F404");

        assertEquals(3, table.size());
        assertEquals("D8", table.get(0).first);
        assertEquals("-40", table.get(0).second);
        assertEquals("-12", table.get(1).second);
        assertEquals("4", table.get(2).second);
        assertEquals(2, TxpowerUtil.findPositionByKey(table, "04"));
        assertEquals(0, TxpowerUtil.findPositionByKey(table, "AA"));
    }
}
