/*
 * Static helpers for screen-density conversion, default SharedPreferences strings and a
 * timestamped image file on external storage.
 */
package sg.edu.nus.cutecenter.crowdtrails.utils;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;

public class Helper {
    private static final String DIRECTORY_NAME = "CrowdTrail";

    public static int dpToPixel(int dp, Context context) {
        // The product is truncated: 3 dp at density 1.5 gives 4.5, returned as 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static void savePreferences(Context context, String key, String value) {
        // commit writes synchronously on the calling thread; its success result is dropped.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * The last saved trail list response, "" when none was saved.
     */
    public static String loadSavedPreferences() {
        // Reads key AllTrails, so a caller must save under that same key for this to find
        // anything.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationStatus.getAppContext()).getString("AllTrails", "");
    }

    /**
     * A file IMG_yyyyMMdd_HHmmss.jpg under the CrowdTrail directory on external storage, named as
     * RecordPlayAudioView names its audio files. Null when the directory cannot be made.
     */
    public static File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + DIRECTORY_NAME);
        // exists is tested first because mkdirs returns false for a directory that is already
        // there.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d(DIRECTORY_NAME, "Failed to create " + DIRECTORY_NAME + " directory");
            return null;
        }
        // The name has one-second resolution, so two calls within the same second return the same
        // file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }
}
