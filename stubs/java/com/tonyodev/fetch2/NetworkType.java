// Stand-in for com.tonyodev.fetch2.NetworkType (Fetch2), not served.
package com.tonyodev.fetch2;

public enum NetworkType
{
    /**
     * Fetch2 also has WIFI_ONLY.
     */
    ALL
}
