// Stand-in for the RxPermissions library (com.github.tbruyelle:rxpermissions, rxjava2 line), written from the app's calls.
package com.tbruyelle.rxpermissions2;

/**
 * The outcome for one permission: granted, or denied with whether the system would show a
 * rationale (false after "never ask again").
 */
public class Permission {
    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    @Override
    public String toString() {
        return "Permission{name='" + name + "', granted=" + granted
                + ", shouldShowRequestPermissionRationale=" + shouldShowRequestPermissionRationale + '}';
    }
}
