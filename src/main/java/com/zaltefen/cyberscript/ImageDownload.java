package com.zaltefen.cyberscript;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CPrescription;

public class ImageDownload {

    public interface DownloadImagePostExecute {
        void execute(Drawable image);
    }

    /**
     * Fetches the prescription's pill image from {baseUrl}{Ndc}.png off the main thread and keeps
     * it in base.imageMgr; with useCache an image already there is used instead. The callback
     * always runs on the main thread, with the placeholder when there is no image.
     */
    public void downloadImage(final String baseUrl, final CPrescription prescription, final DownloadImagePostExecute callback,
                              final int placeholderRes, final boolean useCache, final Context context) {
        // THREAD_POOL_EXECUTOR lets several images load at once instead of one after another on
        // the serial default.
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... voids) {
                String ndc = prescription.Ndc;
                // Without useCache the cache is not read, but a downloaded image is still put into
                // it.
                Drawable image = useCache ? base.imageMgr.lookup(ndc) : null;
                // With images disabled nothing is fetched, so the callback gets either a cached
                // image or the placeholder.
                if (image == null && ImageMgr.imagesEnabled()) {
                    try {
                        byte[] data = new HttpObj().getBytes(baseUrl + ndc + ".png");
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // Bytes that are not an image decode to null and are not cached, so a
                        // later call tries again.
                        if (bitmap != null) {
                            image = new BitmapDrawable(context.getResources(), bitmap);
                            base.imageMgr.put(ndc, image);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return image;
            }

            @Override
            protected void onPostExecute(Drawable image) {
                callback.execute(image != null ? image : ContextCompat.getDrawable(context, placeholderRes));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
