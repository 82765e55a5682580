package app.res;

import com.meltetro.speechit.R;

/**
 * Theme style ids, with and without an action bar, for each colour theme.
 */
public class ColorIds {
    public static final int blueTheme = R.style.BlueTheme;
    public static final int blueThemeNoActionBar = R.style.BlueTheme_NoActionBar;
    public static final int brownTheme = R.style.BrownTheme;
    public static final int brownThemeNoActionBar = R.style.BrownTheme_NoActionBar;
    public static final int darkTheme = R.style.DarkTheme;
    public static final int darkThemeNoActionBar = R.style.DarkTheme_NoActionBar;
}
