package com.meltetro.commons.res;

import com.meltetro.speechit.R;

/**
 * Layout ids of the shared permission screen and credit component.
 */
public class Layouts {
    public static final int activityPermissions = R.layout.activity_permissions;
    public static final int permissionItem = R.layout.permission_item;
    public static final int creditComponent = R.layout.credit_component;
}
