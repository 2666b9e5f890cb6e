/*
 * Callback that receives a result as a map from string keys to integer values.
 */
package com.veldelio.multibeacon.listeners;

import java.util.HashMap;

public interface MapCallback {
    void onResult(HashMap<String, Integer> result);
}
