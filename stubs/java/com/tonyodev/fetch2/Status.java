// Stand-in for com.tonyodev.fetch2.Status (Fetch2), not served: where a download stands. The stand-in
// never cancels or removes a download (nothing asks it to), so CANCELLED and REMOVED are not reached.
package com.tonyodev.fetch2;

public enum Status
{
    ADDED, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED
}
