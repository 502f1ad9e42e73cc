// Stand-in for com.tonyodev.fetch2.Error (Fetch2), not served: why a download or an enqueue failed.
package com.tonyodev.fetch2;

public enum Error
{
    /** The url is not an http(s) url. */
    INVALID_URL,
    /** A download to the same file from the same url is already added, queued or running. */
    REQUEST_ALREADY_EXIST,
    /** The server did not answer 2xx. */
    REQUEST_NOT_SUCCESSFUL,
    /** The connection or the file failed. */
    UNKNOWN_IO_ERROR
}
