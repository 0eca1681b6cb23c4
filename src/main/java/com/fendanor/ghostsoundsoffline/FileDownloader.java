/*
 * Runs each download request one at a time on the service's worker thread, in arrival order. The
 * HTTP body is streamed into a ".part" file beside the target, which is renamed onto the target
 * only once the body has been read in full. Cancel intents are handled apart: onStartCommand
 * records their timestamp in cancelTimes on the main thread, and the worker checks that map before
 * connecting and again between reads. Every outcome is a local broadcast built by reply(), so
 * receivers can match it to the cache file and URI that asked for it.
 */
package com.fendanor.ghostsoundsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request after another, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts that echo
 * AUDIO_CACHE_FILENAME and FROM_URI. The CANCEL action stops the downloads of a URI for a cache
 * file that were requested (TIMESTAMP) before it.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL_ACTION = "com.fendanor.ghostsoundsoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.fendanor.ghostsoundsoffline.FileDownloader.broadcast.";
    private static final String
            ACCEPT_HEADER_EXTRA = "com.fendanor.ghostsoundsoffline.extra.ACCEPT_HEADER",
            TIMESTAMP_EXTRA = "com.fendanor.ghostsoundsoffline.extra.TIMESTAMP",
            UNACCEPTABLE_MIME_TYPES_EXTRA = "com.fendanor.ghostsoundsoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Cancel times by cache file and URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent joins the worker queue; cancel intents still go on
     * to onHandleIntent, which ignores them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted at once: queued behind the download it stops, a cancel would come too late.
        if (CANCEL_ACTION.equals(intent.getAction())) {
            // A later cancel for the same key replaces the earlier one, and a missing timestamp
            // counts as 0.
            cancelTimes.put(keyOf(intent), intent.getLongExtra(TIMESTAMP_EXTRA, 0));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL_ACTION.equals(intent.getAction())) return;

        String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
        String toPath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
        File file = new File(toPath);
        // Bytes land in this sibling file first, so toPath only ever receives a body that was read
        // in full.
        File part = new File(toPath + ".part");

        // For example, a request stamped 100 that is queued behind a cancel stamped 150 ends here
        // with CANCELLED and never connects, while a request stamped 200 goes ahead.
        if (isCancelled(intent)) {
            send(reply(intent, "CANCELLED"));
            return;
        }

        // An existing file blocks the download unless OVERWRITE is set, and this ERROR is sent
        // before any DOWNLOADING broadcast.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.OVERWRITE_EXTRA, false)) {
            sendError(intent, toPath + " exists");
            return;
        }

        send(reply(intent, "DOWNLOADING").putExtra(AudioCacheService.TO_PATH_EXTRA, toPath));
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(ACCEPT_HEADER_EXTRA);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();

            // Any status outside 200 to 299 is an error; the return still runs the finally block,
            // which disconnects.
            if (code / 100 != 2) {
                sendError(intent, fromUri + ": " + code + " " + connection.getResponseMessage());
                return;
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);

            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
            // the lookup, so list entries must be lower case to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, fromUri + ": " + type);
                return;
            }

            // This is -1 when the server sends no length, and receivers then get a total of -1
            // with each PROGRESS.
            long total = connection.getContentLength();
            long done = 0;
            // Because this starts at 0, the first chunk is normally reported at once; after that,
            // reports come at most every 500 ms.
            long reported = 0;
            boolean cancelled = false;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];

                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // The check runs once per 16 KB read, so a cancel stops the transfer within
                    // one chunk.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, n);
                    done += n;

                    if (SystemClock.uptimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS) {
                        reported = SystemClock.uptimeMillis();
                        send(reply(intent, "PROGRESS").putExtra(AudioCacheService.TO_PATH_EXTRA, toPath)
                                .putExtra(AudioCacheService.PROGRESS_BYTES_EXTRA, done)
                                .putExtra(AudioCacheService.TOTAL_BYTES_EXTRA, total));
                    }
                }
            }

            if (cancelled) {
                // On cancel, the partial file is discarded and the target is left untouched.
                part.delete();
                send(reply(intent, "CANCELLED"));
            } else if (part.renameTo(file)) {
                send(reply(intent, "DOWNLOADED").putExtra(AudioCacheService.TO_PATH_EXTRA, toPath)
                        .putExtra(AudioCacheService.AUTOPLAY_EXTRA,
                                intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false))
                        .putExtra(AudioCacheService.AUTOPLAY_INTENT_EXTRA,
                                (Parcelable) intent.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT_EXTRA)));
            } else {
                // The catch below handles this like any other I/O failure: the part file is
                // deleted and an ERROR is sent.
                throw new IOException("Unable to rename " + part + " to " + file);
            }
        } catch (IOException ex) {
            part.delete();
            sendError(intent, ex.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The two values are joined with a newline, so a cancel matches a request only when both the
     * cache file name and the URI agree.
     */
    private static String keyOf(Intent intent) {
        return intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA) + '\n'
                + intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(keyOf(request));
        // A cancel applies to requests stamped at or before its own time, never to later ones.
        return cancelTime != null && cancelTime >= request.getLongExtra(TIMESTAMP_EXTRA, 0);
    }

    /**
     * The action is the broadcast prefix plus the outcome name, for example the prefix followed by
     * "ERROR".
     */
    private static Intent reply(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA,
                request.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA));
        intent.putExtra(AudioCacheService.FROM_URI_EXTRA, request.getStringExtra(AudioCacheService.FROM_URI_EXTRA));
        return intent;
    }

    private void sendError(Intent request, String message) {
        send(reply(request, "ERROR").putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
