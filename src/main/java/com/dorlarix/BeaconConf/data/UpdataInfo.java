package com.dorlarix.BeaconConf.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update information that the update server answers (R.string.update_url), a JSON object:
 * {"version": "1.1", "url": "address of the package", "description": "what changed"}.
 */
public class UpdataInfo {
    private final String version;
    private final String url;
    private final String description;

    public UpdataInfo(String json) throws JSONException {
        JSONObject info = new JSONObject(json);
        version = info.getString("version");
        url = info.getString("url");
        description = info.getString("description");
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    /**
     * True when the server's version is newer than versionName; both are dot-separated numbers,
     * compared part by part (a missing part counts as 0).
     */
    public boolean isNewerThan(String versionName) {
        String[] ours = versionName.split("\\."), theirs = version.split("\\.");
        for (int i = 0; i < Math.max(ours.length, theirs.length); i++) {
            int our = i < ours.length ? Integer.parseInt(ours[i].trim()) : 0;
            int their = i < theirs.length ? Integer.parseInt(theirs[i].trim()) : 0;
            if (our != their) {
                return their > our;
            }
        }
        return false;
    }
}
