// Stand-in for yayandroid's LocationManager 2.x (PermissionConfiguration), not served: the permissions
// that LocationBaseActivity.getLocation() needs and asks for. The stand-in shows no rationale dialog.
package com.yayandroid.locationmanager.configuration;

import android.Manifest;

public class PermissionConfiguration
{
    private final String[] requiredPermissions;

    private PermissionConfiguration(Builder builder)
    {
        requiredPermissions = builder.requiredPermissions;
    }

    public String[] requiredPermissions()
    {
        return requiredPermissions;
    }

    public static class Builder
    {
        private String[] requiredPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

        public Builder rationaleMessage(String rationaleMessage)
        {
            return this;
        }

        public Builder requiredPermissions(String[] requiredPermissions)
        {
            this.requiredPermissions = requiredPermissions;
            return this;
        }

        public PermissionConfiguration build()
        {
            return new PermissionConfiguration(this);
        }
    }
}
