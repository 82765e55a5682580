package material.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import colors.ThemeColors;
import ids.Attr;
import ids.Style;
import ids.Styleable;
import overlay.ThemeOverlay;
import resources.ResourceColors;
import tint.ButtonTint;
import v4.ThemedAttributes;

public class MaterialCheckBox extends AppCompatCheckBox {

  public static final int CHECKBOX_STYLE_RES = Style.Widget_MaterialComponents_CompoundButton_CheckBox;
  /**
   * Row order matters: a ColorStateList takes the first matching row, and
   * getMaterialThemeColorsTintList fills colors[0..3] by these indices.
   */
  public static final int[][] ENABLED_STATES = new int[][] {
    new int[] { android.R.attr.state_enabled, android.R.attr.state_checked },
    new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked },
        new int[] { -android.R.attr.state_enabled, android.R.attr.state_checked },
    new int[] { -android.R.attr.state_enabled, -android.R.attr.state_checked },
  };

  public boolean useMaterialThemeColors;

  public MaterialCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, Attr.checkboxStyle);
  }

  public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    // The context is wrapped before super so the widget inflates with the overlay theme. Later
    // reads therefore use getContext(), not the context passed in.
    super(ThemeOverlay.wrap(context, attrs, defStyleAttr, CHECKBOX_STYLE_RES), attrs, defStyleAttr);
    Context context2 = getContext();
    TypedArray a =
        ThemedAttributes.obtain(
            context2, attrs, Styleable.MaterialCheckBox, defStyleAttr, CHECKBOX_STYLE_RES);
    // The tint is set only when the attribute is present. onAttachedToWindow relies on a null tint
    // to decide whether to apply theme colors.
    if (a.hasValue(Styleable.MaterialCheckBox_buttonTint)) {
      ButtonTint.setButtonTintList(
          this,
          ResourceColors.getColorStateList(
              context2, a, Styleable.MaterialCheckBox_buttonTint));
    }
    useMaterialThemeColors =
        a.getBoolean(Styleable.MaterialCheckBox_useMaterialThemeColors, false);
    a.recycle();
  }

  /**
   * Built once and kept in materialThemeTintList. Later calls return the same list, even if the
   * theme colors have since changed.
   */
  private ColorStateList getMaterialThemeColorsTintList() {
        if (materialThemeTintList != null) {
      return materialThemeTintList;
    }

    int[][] enabledStates = ENABLED_STATES;
    int[] colors = new int[enabledStates.length];
    int colorControlActivated = ThemeColors.getColor(this, Attr.colorControlActivated);
    int colorSurface = ThemeColors.getColor(this, Attr.colorSurface);
    int colorOnSurface = ThemeColors.getColor(this, Attr.colorOnSurface);
    // Checked and enabled uses the full activated color. Unchecked and enabled is on-surface at
    // 54% over surface. Both disabled rows use 38%.
    colors[0] = ThemeColors.blend(colorSurface, colorControlActivated, 1.0f);
    colors[1] = ThemeColors.blend(colorSurface, colorOnSurface, 0.54f);
    colors[2] = ThemeColors.blend(colorSurface, colorOnSurface, 0.38f);
    colors[3] = ThemeColors.blend(colorSurface, colorOnSurface, 0.38f);
    materialThemeTintList = new ColorStateList(enabledStates, colors);

    return materialThemeTintList;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Theme colors apply only when no button tint is set, so an explicit buttonTint from
    // attributes wins.
    if (useMaterialThemeColors && ButtonTint.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      ButtonTint.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Passing null clears the tint. The cached list is kept for later re-enabling.
      ButtonTint.setButtonTintList(this, null);
    }
  }

  
  public ColorStateList materialThemeTintList;
}
