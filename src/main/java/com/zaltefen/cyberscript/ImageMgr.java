package com.zaltefen.cyberscript;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zaltefen.cyberscript.activities.base;
import com.yalehealth.cyberscript.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Images from the server: the app's own by name (background, buttons, logos) and pill images by
 * NDC, which ImageDownload adds.
 */
public class ImageMgr {

    private static final String[] IMAGE_NAMES = { "background", "aislogo", "loginlogo", "buttonback2",
            "graybutton", "bigbutton", "bluebutton", "sync", "autorefill", "reminder", "ic_menu_directions",
            "LabelHelpBtnImg" };

    /**
     * Synchronized because ImageDownload puts pill images in from background threads while the
     * main thread reads.
     */
    private final Map<String, Drawable> cache = Collections.synchronizedMap(new HashMap<String, Drawable>());

    /**
     * Loads each app image from {_URLBase}{ImageFolder}/{name}.png; a name the server lacks stays
     * out of the cache. Files saved by an earlier load are used again until ImageFolder or
     * latestImageDate changes, or refresh is set.
     */
    public void loadImageCache(Context context, boolean refresh) {
        if (!imagesEnabled()) return;

        String folderUrl = base.MsgOvr.getString(context, R.string._URLBase) + base.params.ImageFolder + "/";
        // The folder is part of the version, so switching ImageFolder refreshes even when the date
        // is unchanged.
        String version = base.params.ImageFolder + "|" + base.params.latestImageDate;
        SharedPreferences prefs = context.getSharedPreferences("ImageMgr", Context.MODE_PRIVATE);
        if (!version.equals(prefs.getString("latestImageDate", null))) refresh = true;

        File dir = new File(context.getFilesDir(), "appimages");
        dir.mkdirs();
        HttpObj http = new HttpObj();
        for (String name : IMAGE_NAMES) {
            File file = new File(dir, name + ".png");
            // Deleted first so a failed download leaves no old file behind to decode.
            if (refresh || !file.exists()) {
                file.delete();
                try {
                    byte[] data = http.getBytes(folderUrl + name + ".png");
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    // A partly written file is removed so it is never decoded later.
                    file.delete();
                }
            }
            Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (bitmap != null) cache.put(name, new BitmapDrawable(context.getResources(), bitmap));
            else cache.remove(name);
        }
        // Stored even when some downloads failed. Their files are missing, so those names are
        // fetched again on the next load.
        prefs.edit().putString("latestImageDate", version).commit();
    }

    /**
     * A fresh drawable of the cached image (views must not share one), or null when there is none.
     */
    public Drawable lookup(String name) {
        Drawable image = cache.get(name);
        return image == null ? null : image.getConstantState().newDrawable();
    }

    public void removePillImageFromCache(String ndc) {
        cache.remove(ndc);
    }

    void put(String name, Drawable image) {
        cache.put(name, image);
    }

    // Images are on unless the enableImages parameter says no.
    static boolean imagesEnabled() {
        String s = base.params.enableImages;
        // enableImages must not be null. Any value besides no, n (in any case) or 0, including
        // empty, leaves images on.
        return !(s.equalsIgnoreCase("no") || s.equalsIgnoreCase("n") || s.equals("0"));
    }
}
