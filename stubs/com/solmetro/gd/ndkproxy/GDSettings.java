// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// reads the SDK's settings files. The project ships none of them (they would sit beside the
// SDK's library), so no file is found and the SDK keeps its defaults.
package com.solmetro.gd.ndkproxy;

import org.json.JSONObject;

public final class GDSettings {
    private GDSettings() {
    }

    /** The JSON object of the settings file with this name, or null if there is none. */
    public static JSONObject loadJSONFile(String name) {
        return null;
    }
}
