/*
 * Lists the names of the files in the application's operation-log directory and opens the chosen
 * one in AppLogActivity. The list is filled once in onCreate before the adapter wraps it, so files
 * added later do not appear until the screen is created again.
 */
package com.quamevan.hhc;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class LogListActivity extends ListActivity {
    private final String TAG = "LogListActivity";
    ArrayList<String> mFileList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateFileList();
        // The adapter wraps mFileList itself, so the list must be populated before this call.
        setListAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, mFileList));
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar up button just closes this screen rather than navigating to a
                // parent.
                finish();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    public void updateFileList() {
        try {
            String opLogDir = HhcApp.getOpLogDir();
            File dir = new File(opLogDir);
            // Any failure while listing is logged and leaves the list empty or holding only the
            // names read so far.
            for (File files : dir.listFiles()) {
                mFileList.add(files.getName());
            }
        } catch (Exception e) {
            Log.e(TAG, "updateFileList: " + e);
        }

    }

    @Override
    protected void onListItemClick(ListView list_view, View view, int position, long id) {
        String mPath;
        // The full path is rebuilt from the directory and the displayed name, and both go to
        // AppLogActivity as the path and file extras.
        mPath = HhcApp.getOpLogDir() + "/" + getListAdapter().getItem(position);
        Intent loglistIntent = new Intent(LogListActivity.this, AppLogActivity.class);
        Bundle loglistBundle = new Bundle();
        loglistBundle.putString("path", mPath);
        loglistBundle.putString("file", (String) getListAdapter().getItem(position));
        loglistIntent.putExtras(loglistBundle);
        this.startActivity(loglistIntent);
    }
}
