/*
 * Checks that the DataStoreUtil singleton stores strings, ints, floats, booleans and a login
 * Bundle in the store under the folder named by the mmkv.dir system property. It then reads the
 * values back after the property has pointed at an empty folder and returned. The @After step
 * clears the property, so no later test opens a store in a deleted temporary folder.
 */
package com.dorlarix.BeaconConf.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStoreUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearDir() {
        System.clearProperty("mmkv.dir");
    }

    @Test
    public void eachTypeAndTheLoginBundleSurviveANewStoreInstance() throws Exception {
        String dir = folder.newFolder("store").getPath();
        System.setProperty("mmkv.dir", dir);
        DataStoreUtil store = DataStoreUtil.INSTANCE;
        // Keys mix the class's own constants with plain strings such as "count" and "ratio", so
        // arbitrary keys are stored too.
        store.putData(DataStoreUtil.ACCOUNT, "user1");
        store.putData("count", -7);
        store.putData("ratio", 2.5f);
        store.putData(DataStoreUtil.POLICY_IS_AGREE, true);
        Bundle login = new Bundle();
        login.putString(DataStoreUtil.TOKEN, "t0k");
        login.putString(DataStoreUtil.PASSWORD, "12345678");
        store.putLoginData(login);

        // another folder, then back: each switch opens a new store instance
        System.setProperty("mmkv.dir", folder.newFolder("other").getPath());
        // In the empty folder missing keys read as the defaults: empty string for strings and 0
        // for ints.
        assertEquals("", store.getStringData(DataStoreUtil.ACCOUNT));
        assertEquals(0, store.getIntData("count"));
        System.setProperty("mmkv.dir", dir);

        assertEquals("user1", store.getStringData(DataStoreUtil.ACCOUNT));
        assertEquals(-7, store.getIntData("count"));
        assertEquals(2.5f, store.getFloatData("ratio"), 0f);
        assertTrue(store.getBoolData(DataStoreUtil.POLICY_IS_AGREE));
        // putLoginData stores the bundle's TOKEN and PASSWORD entries under those same keys, so
        // the plain string getter returns them.
        assertEquals("t0k", store.getStringData(DataStoreUtil.TOKEN));
        assertEquals("12345678", store.getStringData(DataStoreUtil.PASSWORD));
    }
}
