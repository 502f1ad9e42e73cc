// Stand-in for com.artifex.mupdf.viewer.DocumentActivity (MuPDF's viewer), which no reachable registry
// serves. PDF rendering is not rebuilt: the screen only names the document it was opened with (the intent's
// data), so that the calling code runs.
package com.artifex.mupdf.viewer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class DocumentActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        Uri document = getIntent().getData();
        view.setText(document != null ? document.getLastPathSegment() : "");
        setContentView(view);
    }
}
