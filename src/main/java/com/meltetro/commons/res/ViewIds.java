/*
 * Republishes the ids of the permission screen's views and the credit component's views as
 * constants in the shared package. Each field mirrors exactly one generated id. Renaming or
 * removing that id in a layout makes this class fail to compile until the matching field is
 * updated.
 */
package com.meltetro.commons.res;

import com.meltetro.speechit.R;

/**
 * View ids of the shared permission screen and credit component.
 */
public class ViewIds {
    public static final int appIcon = R.id.app_icon;
    public static final int descriptionText = R.id.description_text;
    public static final int requiredPermissionsList = R.id.required_permissions_list;
    public static final int optionalPermissionsTitle = R.id.optional_permissions_title;
    public static final int optionalPermissionsList = R.id.optional_permissions_list;
    public static final int settingsButton = R.id.settings_button;
    public static final int continueButton = R.id.continue_button;
    public static final int permissionSwitch = R.id.permission_switch;
    public static final int permissionRationale = R.id.permission_rationale;
    public static final int creditIcon = R.id.credit_icon;
    public static final int creditText = R.id.credit_text;
}
