/*
 * Makes an offline bookmark from a typed address. The click handler normalizes and checks the
 * address, then runs SaveBookmark off the main thread: it downloads the page and then the
 * site-root favicon into private files named after the domain. Back on the main thread the domain
 * is registered and floated, or a warning toast is shown when nothing was saved. The same toast
 * serves both a badly formed address and a failed download.
 */
package net.solvevik.floatshort.PRO;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Takes a web address, saves its page as "book.html" and its favicon as "book.ico" in the app's
 * files, where book is the site's domain, adds book to ".WebInfo" and floats it.
 */
public class BookmarkHandler extends Activity {

    FunctionsClass functionsClass;

    EditText link;
    Button addLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark_handler);

        functionsClass = new FunctionsClass(getApplicationContext());

        link = findViewById(R.id.link);
        addLink = findViewById(R.id.addLink);

        addLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String address = link.getText().toString().trim();
                if (!address.contains("://")) {
                    address = "http://" + address;
                }
                if (Patterns.WEB_URL.matcher(address).matches()) {
                    // The network work runs in doInBackground; only onPostExecute touches the file
                    // list and starts the service.
                    new SaveBookmark().execute(address);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.link_warning), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private class SaveBookmark extends AsyncTask<String, Void, String> {

        /** The bookmark's name once its page is saved, or null. */
        @Override
        protected String doInBackground(String... address) {
            try {
                String book = functionsClass.getDomainName(address[0]);
                byte[] page = download(address[0]);
                // No page means no bookmark: nothing is written, and null makes onPostExecute show
                // the warning.
                if (page == null) {
                    return null;
                }
                save(book + ".html", page);

                Uri site = Uri.parse(address[0]);
                byte[] favIcon = download(site.getScheme() + "://" + site.getAuthority() + "/favicon.ico");
                if (favIcon != null) {
                    save(book + ".ico", favIcon);
                }
                return book;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String book) {
            super.onPostExecute(book);
            if (book == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.link_warning), Toast.LENGTH_LONG).show();
                return;
            }
            // Adds the domain to ".WebInfo" only once, so saving a site again refloats it without
            // a duplicate line.
            functionsClass.saveFileAppendLineOnce(".WebInfo", book);
            functionsClass.runUnlimitedBookmarkService(book);
        }

        /** The body of a successful GET, or null. */
        byte[] download(String address) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                // Any status other than 200 counts as failure, and no body is read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream inputStream = connection.getInputStream();
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // Reads 8 KB at a time until the stream ends, which is when read returns -1.
                while ((read = inputStream.read(buffer)) != -1) {
                    content.write(buffer, 0, read);
                }
                return content.toByteArray();
            } finally {
                connection.disconnect();
            }
        }

        void save(String fileName, byte[] content) throws Exception {
            // MODE_PRIVATE replaces any earlier file of the same name instead of appending to it.
            FileOutputStream fOut = openFileOutput(fileName, MODE_PRIVATE);
            fOut.write(content);
            fOut.close();
        }
    }
}
