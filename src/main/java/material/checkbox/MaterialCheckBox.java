/*
 * Checkbox whose button tint comes either from an explicit buttonTint attribute or from colours
 * derived from the theme. The constructor wraps the context in a theme overlay, reads the styled
 * attributes, applies buttonTint if present and records useMaterialThemeColors. When the view is
 * attached with that flag set and no tint applied, setUseMaterialThemeColors builds a four-state
 * tint list once, caches it and applies it.
 */
package material.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox {

  public static final int CHECKBOX_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
  /**
   * The order matches the colors indexes in getMaterialThemeColorsTintList: enabled checked,
   * enabled unchecked, disabled checked, disabled unchecked. A negated attribute means that state
   * must be absent.
   */
  public static final int[][] ENABLED_STATES = new int[][] {
    new int[] { android.R.attr.state_enabled, android.R.attr.state_checked },
    new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked },
        new int[] { -android.R.attr.state_enabled, android.R.attr.state_checked },
    new int[] { -android.R.attr.state_enabled, -android.R.attr.state_checked },
  };

  public boolean useMaterialThemeColors;

  public MaterialCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.checkboxStyle);
  }

  public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    // The context is wrapped before super, so getContext returns the themed context that the
    // attributes below are read from.
    super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, CHECKBOX_STYLE_RES), attrs, defStyleAttr);
    Context context2 = getContext();
    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
            context2, attrs, R.styleable.MaterialCheckBox, defStyleAttr, CHECKBOX_STYLE_RES);
    if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
      CompoundButtonCompat.setButtonTintList(
          this,
          MaterialResources.getColorStateList(
              context2, a, R.styleable.MaterialCheckBox_buttonTint));
    }
    useMaterialThemeColors =
        a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
    // The TypedArray is recycled after the last read and must not be used afterward.
    a.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {
        // The cached list is reused, so theme colours are read only on the first call.
        if (materialThemeTintList != null) {
      return materialThemeTintList;
    }

    int[] colors = new int[ENABLED_STATES.length];
    int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
    int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
    int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
    // Each colour is a theme colour laid over colorSurface at the given alpha: activated at full
    // strength for checked, onSurface at 0.54 for unchecked, and onSurface at 0.38 for both
    // disabled states.
    colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1.0f);
    colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
    colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
    colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
    materialThemeTintList = new ColorStateList(ENABLED_STATES, colors);

    return materialThemeTintList;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Applies only when no tint is set yet, so a buttonTint from the attributes takes precedence.
    if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Passing false clears the tint to null, including one set from buttonTint.
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }

  
  /**
   * Cache for the theme tint list; null until first built.
   */
  public ColorStateList materialThemeTintList;
}
