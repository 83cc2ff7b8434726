/*
 * Shows a log file in a WebView and lets the user share it. onCreate reads the file path and
 * display name from the launching intent's "path" and "file" extras. It turns the file into
 * escaped HTML through getStringFromFile and convertStreamToString, then loads it as a data URL.
 * The options menu adds a send action that hands the same file to an ACTION_SEND chooser as a
 * FileProvider content URI, and the home button closes the activity.
 */
package com.quamevan.hhc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppLogActivity extends BaseActivity {
    /**
     * Absolute file path taken from the "path" extra; used both for display and for the shared
     * URI.
     */
    private String mLogPath;
    /**
     * Display name from the "file" extra; used as the title and as the mail subject.
     */
    private String mLogName;

    /**
     * Reads line by line, HTML-escapes each line and ends it with "<br>" so the WebView shows it as
     * separate lines. For example, "a\nb" becomes "a<br>b<br>". Closing the reader also closes the stream.
     */
    public static String convertStreamToString(InputStream is)
            throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(TextUtils.htmlEncode(line)).append("<br>");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Any failure while opening or reading returns the literal text "open error.", so the WebView
     * shows that message instead of the activity failing.
     */
    public static String getStringFromFile (String filePath) {
        File fl = new File(filePath);
        String ret = "";
        try {
            FileInputStream fin = new FileInputStream(fl);
            ret = convertStreamToString(fin);
            fin.close();
        } catch (Exception e) {
            ret = "open error.";
        }
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent logFile = getIntent();
        Bundle extras = logFile.getExtras();
        mLogPath = extras.getString("path");
        mLogName = extras.getString("file");

        WebView logView = new WebView(this);
        // loadData reads the text as a data: URL, where '%', '#', '\' and '?' need %xx escapes.
        String html = getStringFromFile(mLogPath).replace("%", "%25").replace("#", "%23")
                .replace("\\", "%5C").replace("?", "%3F");
        logView.loadData(html, "text/html; charset=utf-8", null);
        setContentView(logView);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(mLogName);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.app_log_option_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_send_log) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain; charset=utf-8");

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mLogName);
            // The authority must match a provider declared as "<package>.provider", and
            // getUriForFile throws IllegalArgumentException for a file outside that provider's
            // configured paths.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(mLogPath));
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Without this grant the receiving app could not open the content URI.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(sendIntent, getString(R.string.log_view_send_log)));

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
