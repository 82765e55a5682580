/*
 * Republishes two of the app's string resource ids as constants in the shared package.
 */
package com.meltetro.commons.res;

import com.meltetro.speechit.R;

/**
 * String ids of the shared permission screen.
 */
public class StringIds {
    public static final int permissionsTitle = R.string.permissions_title;
    public static final int permissionsDescription = R.string.permissions_description;
}
