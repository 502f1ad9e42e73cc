// Stand-in for snatik's SimpleStorage (Storage), which no reachable registry serves: plain
// file reads and writes in the app's internal files directory, text in UTF-8.
package com.snatik.storage;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Storage
{
    private static final String TAG = "Storage";

    private final Context context;

    public Storage(Context context)
    {
        this.context = context;
    }

    public String getInternalFilesDirectory()
    {
        return context.getFilesDir().getAbsolutePath();
    }

    public boolean isFileExist(String path)
    {
        return new File(path).exists();
    }

    /** The text of the file, or null when it can't be read. */
    public String readTextFile(String path)
    {
        try
        {
            InputStream in = new FileInputStream(path);
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                return out.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "readTextFile " + path + ": " + e);
            return null;
        }
    }

    /** Writes the text to the file, replacing what it held; false when it can't be written. */
    public boolean createFile(String path, String content)
    {
        try
        {
            OutputStream out = new FileOutputStream(path);
            try
            {
                out.write(content.getBytes("UTF-8"));
                return true;
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "createFile " + path + ": " + e);
            return false;
        }
    }
}
