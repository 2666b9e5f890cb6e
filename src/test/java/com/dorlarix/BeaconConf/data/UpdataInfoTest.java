/*
 * Builds UpdataInfo from a JSON body with version, url and description and checks isNewerThan,
 * which compares dot-separated parts as numbers, one by one.
 */
package com.dorlarix.BeaconConf.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The version rule that decides between codes 0 and 1. */
public class UpdataInfoTest {
    private static UpdataInfo info(String version) throws Exception {
        return new UpdataInfo("{\"version\":\"" + version + "\",\"url\":\"http://h/p.apk\",\"description\":\"d\"}");
    }

    @Test
    public void newerVersionIsComparedPartByPart() throws Exception {
        // 1.10 is newer than 1.9 because 10 > 9 as a number.
        assertTrue(info("1.10").isNewerThan("1.9"));
        assertTrue(info("1.0.1").isNewerThan("1.0"));
        // Extra zero parts add nothing, so 1.0.0 is not newer than 1.0.
        assertFalse(info("1.0.0").isNewerThan("1.0"));
        assertFalse(info("0.9").isNewerThan("1.0"));
    }
}
