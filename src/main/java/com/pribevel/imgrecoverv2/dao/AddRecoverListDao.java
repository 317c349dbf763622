/*
 * Reports a finished recovery to the server. It lists the names of the entries in a directory,
 * adds this install's userid, the pay order number and the contact number, and hands the JSON to
 * HttpManager, which sends it on a background thread and does not wait for a reply.
 */
package com.pribevel.imgrecoverv2.dao;

import com.pribevel.imgrecoverv2.http.HttpManager;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;
import com.shanlin.gsonlibrary.GsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tells the server what a paid order recovered.
 */
public class AddRecoverListDao {
    private static final AddRecoverListDao addRecoverListDao = new AddRecoverListDao();

    public static AddRecoverListDao getInstance() {
        return addRecoverListDao;
    }

    /**
     * Sends userid, payorderno, contactno and the names of the files in dir.
     */
    public void addRecoverList(File dir, String payorderno, String contactno) {
        List<String> names = new ArrayList<>();
        // listFiles returns null when dir is missing or is not a directory; the list of names is
        // then sent empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                names.add(file.getName());
            }
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("userid", ImageRecoverApplication.userid());
        map.put("payorderno", payorderno);
        map.put("contactno", contactno);
        map.put("files", names);
        HttpManager.instance().AddRecoverList(GsonUtil.gson().toJson(map));
    }
}
