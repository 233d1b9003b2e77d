/*
 * Downloads one HTTPS resource in the background and saves it in the app's private files
 * directory, then tells a delegate how it went. downloadAsLocalFile checks canDownload and stores
 * the URL and target name, and start runs a DownloadTask. The task writes the body to a temp file
 * named by a timestamp, and doneSaving renames that file to the target. The fields are shared
 * between the caller and the background thread: error is set in the background and read by
 * onPostExecute to choose the callback. onPostExecute or onCancelled then resets the state through
 * cleanup, so one helper runs one download at a time.
 */
package app.norreLia;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class DownloadHelper {

    /**
     * Callbacks come from onPostExecute; downloadFailed also fires straight from
     * downloadAsLocalFile when a download is already running.
     */
    public interface DownloadDelegate {
        void downloadCompleted();
        void downloadFailed(Error error);
    }

    public DownloadDelegate delegate;

    String urlString;
    HttpsURLConnection connection;
    /**
     * Set at the start of doInBackground and cleared by cleanup; together with downloadTask it
     * decides canDownload.
     */
    boolean isDownloading;
    /**
     * Target name inside the files directory; null means the name comes from a Content-Disposition
     * filename, or else from the current time in milliseconds.
     */
    String strLocalFile;
    String strTempFile;
    /**
     * Byte counts for the current transfer; expectedLength holds getContentLength, which is -1
     * when the server sends no length.
     */
    long expectedLength;
    long currentLength;

    /**
     * null means success; the background thread sets it on failure and onPostExecute reads it to
     * pick the callback.
     */
    Error error = null;
    DownloadTask downloadTask = null;

    /**
     * When a download is already running, this reports failure at once and leaves that download
     * untouched.
     */
    public void downloadAsLocalFile(String strURL, String strLocalFile) {
        if (!canDownload()) {
            if (delegate != null) {
                delegate.downloadFailed(new Error(""));
            }
            return;
        }
        this.urlString = strURL;
        this.strLocalFile = strLocalFile;
        start();
    };

    /**
     * The copy loop checks isCancelled before each read, so the transfer stops at the next chunk
     * and onCancelled deletes the temp file.
     */
    void cancel() {
        downloadTask.cancel(true);
    }

    /**
     * Clearing isDownloading and downloadTask is what lets canDownload return true again.
     */
    private void cleanup() {
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
        urlString = null;
        isDownloading = false;
        downloadTask = null;
    }

    /**
     * start sets downloadTask before doInBackground sets isDownloading, so checking both also
     * covers the gap between execute and the task running.
     */
    boolean canDownload() {
        return (!isDownloading && downloadTask == null);
    }

    private void start() {
        // Clears a failure left from the previous download so onPostExecute does not report it
        // again.
        error = null;

        downloadTask = new DownloadTask();
        downloadTask.execute();
    }

    class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            Thread.currentThread().setName("DownloadTask");

            try {
                isDownloading = true;
                expectedLength = 0;
                currentLength = 0;

                // Only the http scheme is replaced, so a host or path containing "http" stays as it is.
                if (!URLUtil.isHttpsUrl(urlString)) {
                    urlString = urlString.replaceFirst("^http:", "https:");
                }

                URL url = new URL(urlString);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                // Asking for an uncompressed body keeps getContentLength equal to the number of
                // bytes the loop reads.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                expectedLength = connection.getContentLength();
                if (strLocalFile == null) {
                    HeaderElement[] hElements;
                    HeaderElement hElement;
                    BasicHeader header;

                    // For a header such as attachment; filename="a.pdf", BasicHeader parses one
                    // element named attachment with a filename parameter of a.pdf.
                    String strHeader = connection.getHeaderField("Content-Disposition");
                    header = new BasicHeader("Content-Disposition", strHeader);
                    hElements = header.getElements();

                    if (hElements.length > 0) {
                        hElement = hElements[0];
                        if (hElement.getName().equalsIgnoreCase("attachment")) {
                            NameValuePair filenameParam = hElement.getParameterByName("filename");
                            if (filenameParam != null) {
                                // keep only the file name so the server cannot point outside the files dir
                                String name = filenameParam.getValue();
                                strLocalFile = name != null ? new File(name).getName() : null;
                            }
                        }
                    }
                }

                // The body is read from a new stream on the URL, not from the connection used for
                // the headers above.
                InputStream input = new BufferedInputStream(url.openStream());
                // The temp name is the current time in milliseconds as a decimal string, and any
                // leftover file with that name is deleted before the file is opened.
                strTempFile = String.format("%d", (new Date().getTime()));
                norreLia.sharedMainActivity().deleteFile(strTempFile);
                FileOutputStream fos = norreLia.sharedMainActivity().openFileOutput(strTempFile, Context.MODE_PRIVATE);

                byte data[] = new byte[1024 * 16];
                int count;
                currentLength = 0;
                // Copies in 16 KiB chunks and adds each chunk to currentLength; for example, reads
                // of 16384, 16384 and 100 bytes give 32868.
                while (!isCancelled() && (count = input.read(data)) != -1) {
                    currentLength += count;
                    fos.write(data, 0, count);
                }

                fos.flush();
                fos.close();
                input.close();

                // A cancelled download skips the rename; onCancelled runs instead of onPostExecute
                // and removes the partial temp file.
                if (isCancelled()) {
                    return null;
                }
                doneSaving();
            } catch (IOException e) {
                String errorMessage = e.getLocalizedMessage();
                error = new Error(errorMessage);
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            if (strTempFile != null) {
                norreLia.sharedMainActivity().deleteFile(strTempFile);
            }
            strLocalFile = null;
            strTempFile = null;
            currentLength = 0;
            expectedLength = 0;
            cleanup();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the main thread after doInBackground returns without being cancelled.
            if (error == null) {
                if (delegate != null) {
                    delegate.downloadCompleted();
                }
            } else {
                if (delegate != null) {
                    delegate.downloadFailed(error);
                }
            }
            strLocalFile = null;
            strTempFile = null;
            currentLength = 0;
            expectedLength = 0;
            cleanup();
        }

        /**
         * Moves the finished temp file to its target name inside getFilesDir.
         */
        void doneSaving() {
            if (strTempFile != null) {
                try {
                    if (strLocalFile == null) {
                        strLocalFile = String.format("%d", (new Date().getTime()));
                    }

                    File tempFile = new File(norreLia.sharedMainActivity().getFilesDir(), strTempFile);
                    File localFile = new File(norreLia.sharedMainActivity().getFilesDir(), strLocalFile);
                    // Any existing file with the target name is removed first so the new download
                    // takes its place.
                    if (localFile.exists()) {
                        norreLia.sharedMainActivity().deleteFile(strLocalFile);
                    }
                    boolean success = tempFile.renameTo(localFile);
                    if (!success) {
                        error = new Error("File saving failed.");
                    }
                    // After a successful rename the temp name no longer exists; after a failed one
                    // this removes the temp copy.
                    norreLia.sharedMainActivity().deleteFile(strTempFile);
                } catch (Exception e) {
                    String errorMessage = e.getLocalizedMessage();
                    error = new Error(errorMessage);
                    e.printStackTrace();
                }
            }
        }
    }
}
