// Stand-in for com.tonyodev.fetch2.Download (Fetch2), not served: a download as Fetch last reported it
// (each report hands out a copy).
package com.tonyodev.fetch2;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

public class Download implements Serializable
{
    final int id;
    final String url;
    final String file;
    int group;
    Status status = Status.ADDED;
    long downloaded;
    long total = -1;

    Download(int id, String url, String file)
    {
        this.id = id;
        this.url = url;
        this.file = file;
    }

    Download copy()
    {
        Download copy = new Download(id, url, file);
        copy.group = group;
        copy.status = status;
        copy.downloaded = downloaded;
        copy.total = total;
        return copy;
    }

    public int getId()
    {
        return id;
    }

    public String getUrl()
    {
        return url;
    }

    public String getFile()
    {
        return file;
    }

    public Uri getFileUri()
    {
        return Uri.fromFile(new File(file));
    }

    public Status getStatus()
    {
        return status;
    }

    /** Percent downloaded, or -1 while the size is not known. */
    public int getProgress()
    {
        if (status == Status.COMPLETED) return 100;
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }
}
