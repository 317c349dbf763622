// Stand-in for the gsonlibrary helper (not served by any registry here): hands on to Gson.
package com.shanlin.gsonlibrary;

import com.google.gson.Gson;

public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static Gson gson() {
        return GSON;
    }
}
