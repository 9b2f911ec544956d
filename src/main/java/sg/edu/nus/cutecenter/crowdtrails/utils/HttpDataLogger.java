/*
 * Collects usage events as CSV lines, each holding user id, Unix seconds, action code and a
 * payload. It keeps them in a SharedPreferences spool and uploads the spool as the body of an HTTP
 * POST. A single static instance is created on the first getInstance call; every log overload
 * builds a line and goes through the private log, which appends to the spool and sends and clears
 * it once the count exceeds logLength. flush() sends whatever is spooled at once. Sending runs on
 * an AsyncTask, or prints to standard output when no host URL is set.
 */
package sg.edu.nus.cutecenter.crowdtrails.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.R;

public class HttpDataLogger {
    /**
     * Action codes written as the third CSV column of each entry.
     */
    public static final int USER_LOGIN = 401;
    public static final int VIEW_TRAIL_LIST = 602;
    public static final int VIEW_TRAIL_INFO = 603;
    public static final int VIEW_SHOUTOUT = 605;
    public static final int COMMENT = 104;
    public static final int JOIN=106;
    public static final int VISIT=107;

    public static final int PANEL_EXPAND = 810;
    public static final int PANEL_COLLAPSE = 811;
    public static final int PANEL_BAR_SCROLL = 812;
    public static final int PANEL_CONTENT_SCROLL = 813;
    public static final int PANEL_CONTENT_PRESS = 814;

    public static final int MAP_PRESS = 820;
    public static final int MAP_MARKER_PRESS = 821;

    public static final int GPS_STAMP = 700;

    /**
     * Created lazily by whichever getInstance overload runs first; later calls reuse it and ignore
     * their context and host arguments.
     */
    private static HttpDataLogger instance = null;

    private final Context context;
    /**
     * Threshold for automatic upload: the spool is sent on the entry that takes the count past
     * this value, i.e. the 51st.
     */
    private int logLength = 50;
    private String userId = "0";
    private final String hostUrl;

    private HttpDataLogger(Context context, String host_url){
        this.context = context;
        this.hostUrl = host_url;

        // The session user id is read once here, and every later entry carries this value.
        userId = ApplicationStatus.getInstance(this.context).getSessionUserId();
    }

    /**
     * Offline builds the logger with a null host so that uploads are printed instead; this only
     * takes effect if no instance exists yet.
     */
    public static HttpDataLogger getInstance(Context context, boolean offline) {
        if(offline) {
            return getInstance(context, (String) null);
        }else{
            return getInstance(context);
        }
    }

    public static HttpDataLogger getInstance(Context context, String host_url) {
        if(instance == null) {
            instance = new HttpDataLogger(context, host_url);
        }

        return instance;
    }

    public static HttpDataLogger getInstance(Context context) {
        if(instance == null) {
            // The host comes from the api_url string resource.
            instance = new HttpDataLogger(context, context.getResources().getString(R.string.api_url));
        }
        return instance;
    }

    private static int getUnixTime() {
        // Seconds since the epoch, narrowed to int.
        return (int)(System.currentTimeMillis() / 1000L);
    }

    // Entries are spooled in the shared preferences and sent once more than logLength have accumulated.
    private synchronized void log(String entry) {
        // Resource strings name the preferences file and the two keys holding the spool text and
        // its entry count.
        String prefs = context.getResources().getString(R.string.prefs_name);
        String prefLogSpoolString = context.getResources().getString(R.string.prefs_log_spool);
        String prefLogSpoolCountString = context.getResources().getString(R.string.prefs_log_spool_count);

        SharedPreferences settings = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);

        String logSpool = settings.getString(prefLogSpoolString, "");
        // Each entry ends with a newline, so the spool is one CSV line per event.
        logSpool += entry + "\n";
        int logSpoolCount = settings.getInt(prefLogSpoolCountString, 0);
        logSpoolCount += 1;

        SharedPreferences.Editor editor = settings.edit();
        // With logLength 50, the 51st entry makes the count 51; the whole spool, including that
        // entry, is sent and then reset to empty and 0.
        if(logSpoolCount > logLength) {
            flush(logSpool);
            editor.putString(prefLogSpoolString, logSpool);
            editor.putInt(prefLogSpoolCountString, logSpoolCount);
            logSpool = "";
            logSpoolCount = 0;
        }

        // Whatever happened above, the final values written are those left in logSpool and
        // logSpoolCount: the grown spool, or empty and 0 after a send.
        editor.putString(prefLogSpoolString, logSpool);
        editor.putInt(prefLogSpoolCountString, logSpoolCount);
        // commit writes synchronously, so the spool is stored before this method returns.
        editor.commit();
    }


    public synchronized void log(String actionId, String csvBlob) {
        // Produces "userId,time,actionId,csvBlob"; csvBlob is inserted unescaped, so any commas in
        // it become extra columns.
        log(String.format("%s,%s,%s,%s", userId, getUnixTime(), actionId, csvBlob));
    }

    public synchronized void log(int actionId, String csvBlob) {
        log(String.format("%s,%s,%s,%s",userId, getUnixTime(), actionId, csvBlob));
    }

    public synchronized void log(int actionId) {
        // The payload column is written as a pair of double quotes, so each line still has four
        // columns.
        log(String.format("%s,%s,%s,\"\"", userId, getUnixTime(), actionId));
    }

    public synchronized void logGps(double longitudeDegrees, double latitudeDegrees, float speedMeters,
                        float bearingDegrees, long timeMilliseconds, float accuracyMeters,
                        String provider) {
        // All GPS values sit inside one quoted field after action code 700, keeping the
        // four-column layout.
        String s = String.format("%s,%s,%s,\"%s,%s,%s,%s,%s,%s,%s\"", userId, getUnixTime(), GPS_STAMP,
                longitudeDegrees, latitudeDegrees, speedMeters,
                bearingDegrees, timeMilliseconds, accuracyMeters, provider);
        log(s);
    }

    /**
     * Sends the whole spool whatever its count and clears it; the spool is cleared without waiting
     * for the upload result.
     */
    public synchronized void flush() {
        String prefs = context.getResources().getString(R.string.prefs_name);
        String prefLogSpoolString = context.getResources().getString(R.string.prefs_log_spool);
        String prefLogSpoolCountString = context.getResources().getString(R.string.prefs_log_spool_count);

        SharedPreferences settings = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);

        String logSpool = settings.getString(prefLogSpoolString, "");

        SharedPreferences.Editor editor = settings.edit();
        flush(logSpool);
        editor.putString(prefLogSpoolString, "");
        editor.putInt(prefLogSpoolCountString, 0);
        editor.commit();
    }

    /**
     * URL is the host followed by /media/sendCSVFile/ and the session token; with a null host the
     * text goes to standard output instead.
     */
    synchronized void flush(String post) {
        if(this.hostUrl != null) {
            String u = String.format("%s/media/sendCSVFile/%s", this.hostUrl, ApplicationStatus.getInstance(this.context).getToken());
            // First parameter is the URL and second the body; execute returns at once and the POST
            // runs on a background thread.
            new HTTPAsyncPost().execute(u, post);
        }else{
            System.out.println(post);
        }
    }



    /**
     * Background task that performs one POST; progress and result callbacks do nothing, and the
     * result is always null.
     */
    private class HTTPAsyncPost extends AsyncTask<String, Integer, Double> {
        @Override
        protected Double doInBackground(String... params) {
            postData(params[0], params[1]);
            return null;
        }
        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Double result) {

        }

        private void postData(String u, String data) {
            // An empty spool produces no request.
            if(data == null || data.equals(""))
                return;

            HttpURLConnection connection;

            try {
                URL url = new URL(u);
                if(url == null)
                    return;

                connection = (HttpURLConnection) url.openConnection();
                if(connection == null)
                    return;

                connection.setDoInput(true);
                connection.setDoOutput(true);

                try {
                    // A ProtocolException is only logged, and the code continues.
                    connection.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    Log.e("Bad HTTP Method", e.getMessage());
                    e.printStackTrace();
                }

                DataOutputStream output;

                try {
                    // Getting the output stream opens the connection; on failure the method
                    // returns without calling disconnect.
                    output = new DataOutputStream(connection.getOutputStream());
                    if(output == null)
                        return;
                } catch(IOException e) {
                    Log.e("IOException", e.getMessage());
                    return;
                }


                try {
                    // DataOutputStream.writeBytes writes only the low byte of each char, so
                    // characters outside Latin-1 are altered in the body.
                    output.writeBytes(data);
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    Log.e("IOException", e.getMessage());
                    e.printStackTrace();
                }

                try {
                    // The response is read to complete the exchange; the bytes counted by
                    // available() are read into a buffer and discarded.
                    DataInputStream input = new DataInputStream(connection.getInputStream());
                    int bytesAvailable = input.available();
                    if(bytesAvailable > 0) {
                        byte[] buffer = new byte[bytesAvailable];
                        input.readFully(buffer);
                    }
                    input.close();
                }catch(IOException e) {
                    Log.e("IOException", e.getMessage());
                    e.printStackTrace();
                }
                // Closes the socket too when a write or read above failed before its close.
                connection.disconnect();
            }catch(MalformedURLException e) {
                // Thrown by new URL when the address is malformed; it is logged and the post is
                // abandoned.
                Log.e("Bad Url", e.getMessage());
                e.printStackTrace();
            }catch(IOException e) {
                // Covers openConnection failures; they are logged and nothing is retried.
                Log.e("Bad Url Connection", e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
