// Stand-in for com.tonyodev.fetch2.Priority (Fetch2), not served: HIGH requests leave the queue first.
package com.tonyodev.fetch2;

public enum Priority
{
    /**
     * Fetch2 also has LOW.
     */
    NORMAL, HIGH
}
