/*
 * Collects a name, an e-mail address and a message, checks that none is empty, then sends them as
 * query parameters of one HTTP GET on a background task. The click listener validates the fields
 * and starts the task; onPreExecute shows a blocking progress dialog, doInBackground reads the
 * reply, and onPostExecute reports the outcome with a toast and closes the dialog. The task and
 * its dialog share the atEnd flag, which tells the dialog's listeners whether closing it should
 * still cancel the request.
 */
package ir.lorsarix.faran;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ContactActivity extends FragmentActivity {

    /* * * * * * * * * *
     * static Fields   *
     * * * * * * * * * */

    static final String CONTACT_PAGE_URL = "http://www.app-developer.example/Apps/Faran/contact.php";

    /**
     * Result codes of the task; doInBackground returns these very objects, so onPostExecute can
     * compare them with ==.
     */
    static final Character SEND_CANCELED = '0';
    static final Character SEND_COMPLETE = '1';
    static final Character SEND_ERROR = '2';

    /* * * * * * * * * *
     * Instance Fields *
     * * * * * * * * * */

    EditText nameEditText;
    EditText mailEditText;
    EditText textEditText;

    Typeface byekanPlusBold;


    /* * * * * * * * * * * * * * * *
     * On Create
     * * * * * * * * * * * * * * * * */

    @Override
    public void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        setContentView(R.layout.contact_layout);

        byekanPlusBold = Typeface.createFromAsset(getAssets(), "fonts/byekan_plus_bold.ttf");

        nameEditText = (EditText) findViewById(R.id.contactNameEditTex);
        mailEditText = (EditText) findViewById(R.id.contactMailEditText);
        textEditText = (EditText) findViewById(R.id.contactContentEditTex);
        TextView sendTextView = (TextView)findViewById(R.id.contactSendButtonTextView);

        nameEditText.setTypeface(byekanPlusBold);
        mailEditText.setTypeface(byekanPlusBold);
        textEditText.setTypeface(byekanPlusBold);
        sendTextView.setTypeface(byekanPlusBold);

        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in the order name, e-mail, message, and only the first empty
                // one is reported; length() counts every character, so text made only of spaces
                // passes.
                if(nameEditText.length() < 1) {
                    Toast.makeText(ContactActivity.this, "لطفا نام خود را وارد کنید", Toast.LENGTH_SHORT).show();
                }
                else if(mailEditText.length() < 1) {
                    Toast.makeText(ContactActivity.this, "لطفا ایمیل را وارد کنید", Toast.LENGTH_SHORT).show();
                }
                else if(textEditText.length() < 1) {
                    Toast.makeText(ContactActivity.this, "لطفا پیامی وارد کنید", Toast.LENGTH_SHORT).show();
                }
                else {
                    // A new task is created for each click, since an AsyncTask instance can be
                    // executed only once.
                    new SendTextAsyncTask().execute();
                }
            }
        });
    }


    /* * * * * * * * * * * * * * *
     * Send Text Async Task
     * * * * * * * * * * * * * * */

    class SendTextAsyncTask extends AsyncTask<Void, Void, Character> {
        ProgressDialog progressDialog;
        /**
         * False until the reply has been fully read or the result delivered; while it is false,
         * closing the dialog cancels the task.
         */
        boolean atEnd;

        protected void onPreExecute() {
            super.onPreExecute();

            atEnd = false;

            progressDialog = ProgressDialog.show(ContactActivity.this,
                                                 "در حال ارسال ...",
                                                 "امام علی (ع) : شیرینی پیروزی, تلخی صبر را محو میکند");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user cannot close the dialog with the back key, so it stays up until code closes
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // A dismiss before atEnd is set stops the request; onPostExecute sets atEnd
                    // before its own dismiss, so closing the dialog there does not cancel a
                    // finished task.
                    if(!atEnd) cancel(true);
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if(!atEnd) cancel(true);
                }
            });

        }

        @Override
        protected Character doInBackground(Void... params) {
            // A capacity of 6 fits the single word compared at the end; the builder grows for
            // longer replies.
            StringBuilder sb = new StringBuilder(6);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Uri.Builder percent-encodes each value, so spaces, '&' or non-Latin text in the
            // fields do not break the query string.
            String url = Uri.parse(CONTACT_PAGE_URL)
                            .buildUpon()
                            .appendQueryParameter("name", nameEditText.getText().toString())
                            .appendQueryParameter("mail", mailEditText.getText().toString())
                            .appendQueryParameter("content", textEditText.getText().toString())
                            .build()
                            .toString();
            HttpGet httpGet = new HttpGet(url);

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                while((line = in.readLine()) != null) {
                    // Checked between lines so a cancelled task stops reading; a cancelled
                    // AsyncTask gets onCancelled instead of onPostExecute, so this value is never
                    // shown to the user.
                    if(isCancelled())
                        return SEND_CANCELED;
                    sb.append(line);
                }
            } catch(Exception e) {
                e.printStackTrace();
                // Any failure, from a network error to a broken reply stream, is reported the same
                // way as a negative reply.
                return SEND_ERROR;
            } finally {
                // Closes the reply stream and the connection, on every path out of the read.
                httpClient.getConnectionManager().shutdown();
            }

            String output = sb.toString();
            atEnd = true;

            // Lines are joined without separators before the case-insensitive test: a reply of
            // "TRUE" followed by a newline gives "TRUE" and counts as sent, while "true" then "ok"
            // on the next line gives "trueok" and counts as an error.
            return output.equalsIgnoreCase("true") ? SEND_COMPLETE : SEND_ERROR;
        }

        protected void onProgressUpdate(Void ... progressArrayVoid) {
            super.onProgressUpdate(progressArrayVoid);
        }

        @Override
        protected void onPostExecute(Character output) {
            super.onPostExecute(output);

            atEnd = true;

            if(output == SEND_COMPLETE) {
                Toast.makeText(ContactActivity.this, "پیام شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show();
            }
            else if(output == SEND_ERROR) {
                Toast.makeText(ContactActivity.this, "مشکلی پیش آمده", Toast.LENGTH_LONG).show();
            }

            if(progressDialog != null) progressDialog.dismiss();
        }
    }

}
