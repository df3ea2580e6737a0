/*
 * Downloads a product's media file into an app-private documents folder and hands back a
 * FileProvider content URI. download checks the URL, then starts a background DownloadTask only
 * when none is held; a later call while one runs just moves the progress display to a new
 * ProgressBar and swaps the success listener. The task follows redirects itself, streams bytes
 * while publishing percentages, and on the UI thread passes a Result to the success or failure
 * listener. The listeners, task and current bar are fields shared between download, cancel and the
 * task's UI-thread callbacks.
 */
package com.drarivio.android.ui.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import com.drarivio.sdk.entities.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductMediaDownloader {

    /**
     * Set once at construction; receives URL parsing errors directly and task errors through
     * onPostExecute.
     */
    private final OnFailureListener mOnFailureListener;
    private final Context mContext;

    /**
     * Replaced by each download call, so only the latest caller hears of success; cancel clears
     * it.
     */
    private OnSuccessListener mOnSuccessListener;
    /**
     * Non-null while a task is held; cancel and onPostExecute reset it so the next download starts
     * a fresh task.
     */
    private DownloadTask mDownloadTask;
    /**
     * The task's UI callbacks always update this field, not the bar that was passed when the task
     * started.
     */
    private ProgressBar mCurrentProgressBar;

    public ProductMediaDownloader(OnFailureListener onFailureListener,
                                  Context context) {
        mOnFailureListener = onFailureListener;
        mContext = context;
    }

    /**
     * cancel(true) may interrupt the worker thread, and the read loop also checks isCancelled and
     * stops.
     */
    public void cancel() {
        mOnSuccessListener = null;
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }
        mDownloadTask = null;
    }

    public void download(Product product,
                         ProgressBar progressBar,
                         OnSuccessListener onSuccessListener) {
        // Check the URL
        URL url;
        try {
            // A malformed URL goes straight to the failure listener, before any progress bar is
            // touched.
            url = new URL(product.getMedia().getUrl());
        } catch (MalformedURLException e) {
            mOnFailureListener.onFailure(e);
            return;
        }

        // When a task is already running, the old bar's value carries over, so a new bar resumes
        // at, say, 40 instead of 0.
        Integer progress = 0;
        if (mCurrentProgressBar != null) {
            mCurrentProgressBar.setVisibility(View.GONE);
            progress = mCurrentProgressBar.getProgress();
        }

        progressBar.setVisibility(View.VISIBLE);

        mOnSuccessListener = onSuccessListener;

        // While a task runs, the url just parsed is not used; only the bar and the success
        // listener change.
        if (mDownloadTask == null) {
            mDownloadTask = new DownloadTask();
            mDownloadTask.execute(url);
            progressBar.setProgress(0);
        } else {
            progressBar.setProgress(progress);
        }

        mCurrentProgressBar = progressBar;
    }

    private class DownloadTask extends AsyncTask<URL, Integer, Result> {

        @Override
        protected Result doInBackground(URL... params) {
            // This static default applies to all connections; openConnection turns it off per
            // instance and handles redirects itself.
            HttpURLConnection.setFollowRedirects(true);

            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;

            try {
                connection = openConnection(params[0], 0);
                int responseCode = connection.getResponseCode();
                // A non-200 final status, e.g. 404, becomes an Error result rather than an
                // exception.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return new Result(null, new Error("Invalid Server Response (" + responseCode + ")."));
                }

                // -1 when the server sends no length, which switches the progress bar to
                // indeterminate below.
                int contentLength = connection.getContentLength();
                input = connection.getInputStream();
                String filename = parseFilename(connection);

                // With no name from either the header or the MIME type, nothing is written.
                if (filename == null) {
                    return new Result(null, new Error("Invalid File"));
                }

                // getUriForFile below throws IllegalArgumentException if the provider's paths
                // don't cover this folder, and the catch turns that into a failure result.
                File documents = new File(mContext.getFilesDir(), "documents");
                if (!documents.isDirectory()) {
                    if (!documents.mkdirs()) {
                        return new Result(null, new Error("Unable to create documents folder."));
                    }
                }

                // keep only the last path segment so the file stays inside the documents folder
                File outFile = new File(documents, new File(filename).getName());
                // Overwrites any earlier file of the same name.
                output = new FileOutputStream(outFile);

                // download the file
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // With contentLength 10000 and 4096-byte reads, progress goes 40, 81, 100; total
                // is a long, so total * 100 stays in range for large files.
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        // On cancel, AsyncTask hands the result to onCancelled instead of
                        // onPostExecute, so no listener fires; finally still closes the output and
                        // disconnects.
                        return null;
                    }
                    total += count;
                    if (contentLength > 0) {
                        // only if total length is known
                        publishProgress((int) (total * 100 / contentLength));
                    } else {
                        // -1 tells onProgressUpdate the length is unknown.
                        publishProgress(-1);
                    }
                    output.write(data, 0, count);
                }

                // Closed before the URI is built so every byte is flushed; the second close in
                // finally has no further effect.
                output.close();

                Uri fileUri = FileProvider.getUriForFile(
                        mContext,
                        mContext.getPackageName() + ".fileprovider",
                        outFile);

                if (fileUri == null) {
                    return new Result(null, new Error("Unable to save file."));
                } else {
                    return new Result(fileUri, null);
                }

            } catch (Exception e) {
                // Any exception, including IOException and the redirect SecurityException, becomes
                // a failure result instead of escaping the worker thread.
                return new Result(null, e);
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                        // No-op
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                        // No-op
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // Runs on the UI thread and hides whichever bar is current when the task finishes.
            if (mCurrentProgressBar != null) {
                mCurrentProgressBar.setProgress(1);
                mCurrentProgressBar.setVisibility(View.GONE);
            }

            if (result != null) {
                if (result.location != null) {
                    mOnSuccessListener.onSuccess(result.location);
                } else if (result.error != null) {
                    mOnFailureListener.onFailure(result.error);
                }
            }
            // Cleared last, so a download call after completion starts a new task.
            mDownloadTask = null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Negative values make the bar indeterminate; 0 to 100 set a determinate value.
            if (mCurrentProgressBar != null && values.length > 0) {
                int progress = values[0];
                if (progress < 0) {
                    mCurrentProgressBar.setIndeterminate(true);
                } else {
                    mCurrentProgressBar.setIndeterminate(false);
                    mCurrentProgressBar.setProgress(progress);
                }
            }
        }

        /**
         * level starts at 0 and grows by one per redirect followed; a redirect received at level 6
         * throws, so at most six are followed.
         */
        private HttpURLConnection openConnection(URL url, int level) throws IOException {
            HttpURLConnection connection;

            connection = (HttpURLConnection) url.openConnection();
            // Turning off automatic redirects lets each hop's protocol be checked below.
            connection.setInstanceFollowRedirects(false);
            int responseCode = connection.getResponseCode();
            // Treats 300-303, 305 and 307 as redirects; 304 and 306 are excluded, and 308 falls
            // through as a final response.
            if (responseCode >= 300 && responseCode <= 307 && responseCode != 306 && responseCode != 304) {
                // REDIRECT
                URL newURL = null;
                String location = connection.getHeaderField("Location");

                if(location != null) {
                    // Resolves a relative Location such as "/files/a.pdf" against the current URL.
                    newURL = new URL(connection.getURL(), location);
                }

                connection.disconnect();

                // Throws when Location is missing, when the hop switches to any protocol other
                // than https, or after too many hops; same-protocol hops and hops to https are
                // followed.
                if (newURL == null || (!url.getProtocol().equalsIgnoreCase(newURL.getProtocol())
                        && !newURL.getProtocol().equalsIgnoreCase("https")) || level > 5) {
                    throw new SecurityException("illegal URL redirect");
                } else {
                    return openConnection(newURL, level + 1);
                }
            } else {
                // OK
                return connection;
            }
        }

        /**
         * Prefers the Content-Disposition filename, else builds one from the MIME type, else
         * returns null.
         */
        private String parseFilename(HttpURLConnection connection) {
            String filename = null;
            if (connection.getHeaderField("Content-Disposition") != null) {
                String disposition = connection.getHeaderField("Content-Disposition");
                if (disposition != null) {
                    // extracts file name from header field, quoted or not
                    Matcher matcher = Pattern.compile("(?i)filename=\"?([^\";]+)").matcher(disposition);
                    if (matcher.find()) {
                        filename = matcher.group(1).trim();
                    }
                }
            }

            if (filename == null) {
                String contentType = connection.getContentType();
                if (contentType != null) {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String extension = mime.getExtensionFromMimeType(contentType);
                    if (extension != null) {
                        // For example, application/pdf gives File_ followed by the current epoch
                        // seconds and .pdf.
                        filename = "File_" + (int) (System.currentTimeMillis()/1000) + "." + extension;
                    }
                }
            }
            return filename;
        }
    }

    /**
     * Carries either a content URI or an error; onPostExecute checks location first.
     */
    private class Result {
        public final Uri location;
        public final Throwable error;

        private Result(Uri location, Throwable error) {
            this.location = location;
            this.error = error;
        }

    }

    /**
     * Called on the UI thread with the FileProvider URI of the saved file.
     */
    public interface OnSuccessListener {
        void onSuccess(Uri location);
    }

    /**
     * Called on the UI thread, either from onPostExecute or directly from download for a malformed
     * URL.
     */
    public interface OnFailureListener {
        void onFailure(Throwable error);
    }

}
