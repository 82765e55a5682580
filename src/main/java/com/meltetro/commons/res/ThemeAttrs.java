/*
 * Republishes one theme attribute id as a constant for shared code.
 */
package com.meltetro.commons.res;

import com.meltetro.speechit.R;

/**
 * Theme attributes of the shared components.
 */
public class ThemeAttrs {
    public static final int creditComponentStyle = R.attr.creditComponentStyle;
}
