/*
 * Serves files to the cast receiver over HTTP through NanoHTTPD. serve accepts only URLs under
 * /droidtv/, maps the rest of the path to an absolute file, and answers only for existing files
 * inside the SD card folders or the app's cache folder. Range headers are parsed by hand, and
 * bounded ranges are capped at 32768 bytes per response. Each served file takes CPU and Wi-Fi wake
 * locks. A timer releases them one hour after the latest request, and stop releases them at once.
 */
package com.solvolia.casting;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import com.solvolia.core.AppInfo;
import com.solvolia.core.PLog;
import com.solvolia.core.SDCard;
import com.solvolia.core.SharedContext;
import com.solvolia.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class WebServer extends NanoHTTPD {

    private static final String TAG = PLog.makeLogTag(WebServer.class);
    private static final long WAKE_LOCK_TIMEOUT = 1000 * 60 * 60; // 1 hour
    /**
     * Posts on the looper of the thread that built this server. getWakeLocks reschedules the
     * runnable and releaseWakeLocks cancels it.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            releaseWakeLocks();
        }
    };
    private PowerManager.WakeLock cpuLock = null;
    private WifiManager.WifiLock wifiLock = null;
    public WebServer(String hostname, int port) {
        super(hostname, port);

        Log.d(TAG, String.format("Microserver started (hostname=%s; port=%d)", hostname, port));
    }

    public static boolean isWifiAvailable() {
        SharedContext sharedContext = SharedContext.GetInstance();
        return sharedContext.WifiInternetIsAvailable();
    }

    @Override
    public void stop() {
        PLog.d(TAG, "Stopping web server");
        // releaseWakeLocks does nothing when no locks are held, so stopping a server that served
        // nothing still works.
        releaseWakeLocks();

        super.stop();
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parms, Map<String, String> files) {
        File file;
        Response response = null;

        // Strips every leading slash, so "//droidtv/a" and "/droidtv/a" both become "droidtv/a".
        while (uri.startsWith("/")) {
            uri = uri.substring(1);
        }

        if (uri.startsWith("droidtv/")) {
            uri = uri.substring("droidtv/".length());
        } else {
            PLog.e(TAG, "Invalid URL: " + uri);
            // A URL outside /droidtv/ is mapped to a path that still goes through the existence
            // and folder checks below.
            uri = "ERROR";
        }

        // The path after /droidtv/ is absolute; it is read from the root, whatever the working
        // directory. Only files in the app's storage folders and its cache folder are served.
        file = new File("/", uri);

        // Any file that is missing or not in a served folder gets 404.
        if (file.exists() && isInServedFolder(file)) {
            boolean isLast = true;
            int partialLength;
            long rangeStart = 0;
            long rangeEnd = 0;
            long fileLength = file.length();
            byte[] buffer = null;
            FileInputStream fis;

            try {
                fis = new FileInputStream(file);

                // Hand-parse the request header to get the partial content request.
                if (header.containsKey("range")) {
                    // Lower-cased so that "Bytes=" matches as well.
                    String range = header.get("range").trim().toLowerCase();
                    Log.d(TAG, "Range: " + range);
                    int rstart = range.indexOf("bytes=");

                    if (rstart >= 0) {
                        int dpos = range.indexOf("-", rstart);
                        int rprev = rstart + "bytes=".length();

                        // For "bytes=-500" on a 2000-byte file, the dash comes right after
                        // "bytes=", so bytes 1500 to 1999 are sent. A suffix longer than the file
                        // starts at 0.
                        if (dpos == rprev) {
                            // the last bytes of the file
                            rangeStart = Math.max(0, fileLength - Long.parseLong(range.substring(dpos + 1)));
                            rangeEnd = fileLength - 1;
                        } else if (dpos > 0) {
                            // from position
                            rangeStart = Long.parseLong(range.substring(rprev, dpos));

                            // from-to position
                            if (dpos < range.length() - 1) {
                                rangeEnd = Long.parseLong(range.substring(dpos + 1));

                                // Only a from-to range gets a buffer. "bytes=0-99999" asks for
                                // 100000 bytes, is cut to 32768 ending at 32767, and is marked as
                                // not last.
                                partialLength = (int) (rangeEnd - rangeStart + 1);

                                if (partialLength > 32768) {
                                    isLast = false;
                                    partialLength = 32768;
                                    rangeEnd = rangeStart + partialLength - 1;
                                }

                                buffer = new byte[partialLength];
                            } else {
                                // from to end of file
                                rangeEnd = fileLength - 1;
                            }
                        }
                    }
                } else {
                    // Range header wasn't sent so will return the entire file
                    rangeStart = 0;
                    rangeEnd = fileLength - 1;
                }

                // Both branches below read from the current stream position, so skipping here puts
                // it at rangeStart.
                if (rangeStart > 0) {
                    fis.skip(rangeStart);
                }

                // Hashes path, modification time and length, so the tag changes whenever the file
                // does.
                String eTag = Integer.toHexString(String.format("%s%s%d", file.getAbsolutePath(), file.lastModified(), file.length()).hashCode());

                // With no buffer (a suffix range, an open-ended range or no Range header), the
                // file is streamed from rangeStart to its end with status 206.
                if (buffer == null) {
                    response = NanoHTTPD.newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "video/mp4", fis, fileLength - rangeStart);
                    response.addHeader("Content-Length", Long.toString(fileLength - rangeStart));
                    response.addHeader("Content-Range", String.format("bytes %s-%s/%s", rangeStart, fileLength - 1, fileLength));
                } else {
                    // read may return fewer bytes than asked near the end of the file, so the
                    // length sent is the count actually read. A capped range goes out as 206 and
                    // any other bounded range with status OK.
                    partialLength = fis.read(buffer);
                    fis.close();

                    response = NanoHTTPD.newFixedLengthResponse(isLast ? NanoHTTPD.Response.Status.OK : Response.Status.PARTIAL_CONTENT, "video/mp4", new ByteArrayInputStream(buffer), partialLength);
                    response.addHeader("Content-Length", Long.toString(partialLength));
                    response.addHeader("Content-Range", String.format("bytes %s-%s/%s", rangeStart, rangeEnd, fileLength));
                }

                response.addHeader("Accept-Ranges", "bytes");
                response.addHeader("ETag", eTag);

                PLog.v(TAG, "Header: " + response.getHeader("Content-Range"));

                // Every successful response takes the locks or reuses the ones already held.
                getWakeLocks();

            } catch (FileNotFoundException ex) {
                Log.e(TAG, "Error: ", ex);
                ex.printStackTrace();
                response = NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "");
            } catch (IOException ex) {
                Log.e(TAG, "Error: ", ex);
                ex.printStackTrace();
                response = NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "");
            }
        } else {
            Log.d(TAG, "File doesn't exist or isn't served: " + file.getPath());
            response = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "");
        }

        return response;
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test, so /droidtv/data/../etc/x is
     * judged as /etc/x. The added separator keeps a sibling such as cache2 from matching cache. An
     * IOException counts as not served.
     */
    private static boolean isInServedFolder(File file) {
        try {
            String path = file.getCanonicalPath();
            SDCard sd = SharedContext.GetInstance().SharedSDCard();
            for (int i = 0; i < sd.GetSDCardCount(); i++) {
                if (path.startsWith(new File(sd.DirectoryPath(i)).getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
            return path.startsWith(AppInfo.getAppContext().getCacheDir().getCanonicalPath() + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Synchronized with releaseWakeLocks, because requests can be served on several threads while
     * the timer runs on the handler's thread. A null cpuLock means neither lock is held, so both
     * are taken together.
     */
    private synchronized void getWakeLocks() {
        if (cpuLock == null) {
            cpuLock = Utilities.LockProcessor();

            SharedContext sharedContext = SharedContext.GetInstance();
            wifiLock = sharedContext.GetInternet().LockWifi(AppInfo.getAppContext());
        } else {
            PLog.d(TAG, String.format("Reusing wake locks (CpuLock=%d, WiFiLock=%d)", cpuLock.hashCode(), wifiLock.hashCode()));
        }

        // The hour counts from the latest request.
        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.postDelayed(timerRunnable, WAKE_LOCK_TIMEOUT);
    }

    /**
     * Cancels the timer and releases both locks together. With nothing held it does nothing, so
     * the timer and stop may both call it.
     */
    private synchronized void releaseWakeLocks() {
        if (cpuLock != null) {
            timerHandler.removeCallbacks(timerRunnable);

            SharedContext sharedContext = SharedContext.GetInstance();
            sharedContext.GetInternet().UnlockWifi(wifiLock);
            wifiLock = null;

            Utilities.UnlockProcessor(cpuLock);
            cpuLock = null;
        }
    }
}
