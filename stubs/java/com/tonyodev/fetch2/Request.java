// Stand-in for com.tonyodev.fetch2.Request (Fetch2), not served: what to download (url) to where (file),
// with its headers and priority.
package com.tonyodev.fetch2;

import java.util.HashMap;
import java.util.Map;

public class Request
{
    final String url;
    final String file;
    final Map<String, String> headers = new HashMap<String, String>();
    Priority priority = Priority.NORMAL;

    public Request(String url, String file)
    {
        this.url = url;
        this.file = file;
    }

    public void setPriority(Priority priority)
    {
        this.priority = priority;
    }

    /** ALL (any network) is the only type, and the stand-in downloads on any network. */
    public void setNetworkType(NetworkType networkType)
    {
    }

    public void addHeader(String key, String value)
    {
        headers.put(key, value);
    }

    int getId()
    {
        return url.hashCode() * 31 + file.hashCode();
    }
}
