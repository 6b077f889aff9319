/*
 * Checked exception for a missing permission group; its message names the group, and each
 * PermissionGroup constant holds Android permission strings.
 */
package com.brilevex.sdk.exceptions;

public class BrilevexPermissionException extends BrilevexException {

    private PermissionGroup permissionGroup;

    public BrilevexPermissionException(PermissionGroup group) {
        // group must be non-null, because name() is called on it.
        super("Missing permission group: " + group.name());
        this.permissionGroup = group;
    }

    public enum PermissionGroup {
        LOCATION(android.Manifest.permission.ACCESS_FINE_LOCATION);

        private String[] permissions;
        PermissionGroup(String... permissions) {
            this.permissions = permissions;
        }
    }
}
