/*
 * Downloads a single URL on an AsyncTask into a temporary file on external storage, then renames
 * it into a visible folder under the last path segment of the URL. doInBackground reports to the
 * UI thread only through publishProgress, using percentages for progress and negative codes for
 * the outcome. onProgressUpdate turns these into listener progress calls, or into a toast plus a
 * finish callback with a one-byte result. The listener field works as the "already started" flag
 * and is never cleared, so an instance acts only on its first StartDownloadFile call.
 */
package ir.lorsarix.faran.Utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class Downloader {

    Context context;
    DownloadAsyncTask downloadAsyncTask;

    final byte ERROR_FILE_LENGTH = -1;
    final byte ERROR_DOWNLOAD_FAILED = -2;
    final byte DOWNLOAD_CANCLE = -3;
    public final byte DOWNLOAD_COMPLATE = 1;
    
    public interface DownloadListener {
        void OnDownloadProgressUpdateListener(int progress, int fileLength);
        void OnDownloadFinishListener(boolean complateSuccess, byte result[]/*[0]=1(complated),[0]=-2(failed),[0]=-3(cancled)*/);
    }
    /**
     * Stays null until the first start. Because nothing resets it, a later StartDownloadFile call,
     * even after a cancel, starts nothing.
     */
    DownloadListener downloadListener = null;

    public Downloader(Context _context) {
        context = _context;
    }

    /**
     * tempFileID names the partial file, so 7 becomes "NT7.ntc". It is turned into a String
     * because every AsyncTask parameter here is a String.
     */
    public void StartDownloadFile(String url, int tempFileID, DownloadListener _downloadListener) {
        if (downloadListener == null) {
            downloadListener = _downloadListener;
            downloadAsyncTask = new DownloadAsyncTask();
            downloadAsyncTask.execute(url, tempFileID + "");
        }
    }

    /**
     * cancel(true) interrupts the worker, the read loop stops at its next isCancelled check, and
     * onCancelled reports the -5 code. Only the task reference is dropped; the listener stays set.
     */
    public void CancleDownloadFile() {
        if (downloadAsyncTask != null) {
            downloadAsyncTask.cancel(true);
        }
        downloadAsyncTask = null;
    }

    class DownloadAsyncTask extends AsyncTask<String, Integer, String> {

        /**
         * Written on the background thread and read in onProgressUpdate on the UI thread. It stays
         * at 0 if the request never reaches a 200 response.
         */
        int fileLength = 0;
        boolean error = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // progress codes: -3 finished, -4 failed, -5 cancelled; -2 is ignored
            publishProgress(-2);
            HttpURLConnection httpURLConnection = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                URL url = new URL(params[0]);

                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.connect();

                // Any non-200 response is reported as a failed download (-4), and returns its
                // message as the result.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    // getContentLength returns -1 when the server sends no length, and then no
                    // percentage is published during the loop.
                    fileLength = httpURLConnection.getContentLength();


                    // The partial file goes in a sibling folder that has the same name as the
                    // final folder plus ".temp".
                    File outPutTempDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/فاران"+".temp");
                    if (!outPutTempDirectory.exists()) {
                        outPutTempDirectory.mkdirs();
                    }

                    File outPutNotCompleteFile = new File(outPutTempDirectory, "NT" + params[1] + ".ntc");

                    inputStream = httpURLConnection.getInputStream();

                    outputStream = new FileOutputStream(outPutNotCompleteFile);

                    long total = 0;

                    byte data[] = new byte[4096];

                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        // Cancellation is checked once per 4 KB chunk. Returning here leaves the
                        // partial file in the temp folder, and finally still closes the streams.
                        if (isCancelled()) {
                            error = true;
                            return null;
                        }
                        total += count;

                        if (fileLength > 0) {
                            // total is a long, so total * 100 cannot overflow for large files. For
                            // example, 2048 of 8192 bytes gives 25.
                            publishProgress((int) (total * 100 / fileLength));
                        }

                        outputStream.write(data, 0, count);
                    }

                    File outPutCompleteDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/"+"فاران");
                    if (!outPutCompleteDirectory.exists()) {
                        outPutCompleteDirectory.mkdirs();
                    }

                    // The final name is the last segment of the URL, so ".../media/clip.mp4"
                    // becomes "clip.mp4".
                    File outPutCompleteFile = new File(outPutCompleteDirectory, FilenameUtils.getName(params[0]));

                    outPutNotCompleteFile.renameTo(outPutCompleteFile);

                    // Completion is signalled only once the loop has reached end of stream and the
                    // rename call has been made.
                    publishProgress(-3);

                } else {
                    error = true;
                    publishProgress(-4);
                    return httpURLConnection.getResponseMessage();
                }

            } catch (Exception e) {
                // Any exception, including a failed connect or write, is reported as -4 on the UI
                // thread.
                publishProgress(-4);
                e.printStackTrace();
            } finally {
                // Whether the download finished, was cancelled or failed, the file and the
                // connection are let go.
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(inputStream);
                if (httpURLConnection != null)
                    httpURLConnection.disconnect();
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Values of -1 and above are progress. A -1 is shown as 25, and anything over 99 is
            // capped at 99, so the last chunk's 100 is shown as 99 until the finish callback
            // arrives.
            if (values[0] >= -1) {
                if (values[0] < 0) {
                    values[0] = 25;
                } else if (values[0] > 99) {
                    values[0] = 99;
                }
                downloadListener.OnDownloadProgressUpdateListener(values[0], fileLength);
            } else {
                // -3 is the finished signal from doInBackground, so the listener is told the
                // download completed.
                if (values[0] == -3) {
                    Toast.makeText(context, "پایان بارگیری", Toast.LENGTH_LONG).show();
                    byte complateResult[] = new byte[1];
                    complateResult[0] = DOWNLOAD_COMPLATE;
                    downloadListener.OnDownloadFinishListener(true, complateResult);
                } else if (values[0] == -4) {
                    Toast.makeText(context, "بارگیری ناموفق بود", Toast.LENGTH_LONG).show();
                    byte errorResult[] = new byte[1];
                    errorResult[0] = ERROR_DOWNLOAD_FAILED;
                    downloadListener.OnDownloadFinishListener(false, errorResult);
                } else if (values[0] == -5) {
                    Toast.makeText(context, "بارگیری قطع شد", Toast.LENGTH_LONG).show();
                    byte errorResult[] = new byte[1];
                    errorResult[0] = DOWNLOAD_CANCLE;
                    downloadListener.OnDownloadFinishListener(false, errorResult);
                }
            }
        }

        /**
         * For a cancelled task this runs on the UI thread after doInBackground returns, in place
         * of onPostExecute.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // publishProgress is ignored once the task is cancelled, so report directly
            onProgressUpdate(-5);
        }
    }
}
