/*
 * Robolectric tests of MaterialCheckBox's button tint and of CreditComponent, both built in a
 * plain Activity given BlueTheme. shownBox builds a checkbox from attributes with
 * useMaterialThemeColors on, optionally with an explicit buttonTint, sets it as the content and
 * idles the looper. The credit tests check the shown count, that each tap replaces the exhausted
 * dialog held in a static field, and that a waiting callback runs once credits arrive.
 */
package com.meltetro.speechit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.R.attr;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Looper;
import android.util.AttributeSet;
import androidx.core.widget.CompoundButtonCompat;
import com.google.android.material.color.MaterialColors;
import com.meltetro.commons.chat.CreditComponent;
import material.checkbox.MaterialCheckBox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The checkbox and the credit view, in an Activity with the app's MaterialComponents theme. */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewsTest {
    /**
     * The activity is set up first and then themed by the initializer block, so views built later
     * in each test read BlueTheme's attributes.
     */
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    { activity.setTheme(R.style.BlueTheme); }

    MaterialCheckBox shownBox(String buttonTint) {
        org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.useMaterialThemeColors, "true");
        if (buttonTint != null) b.addAttribute(R.attr.buttonTint, buttonTint);
        MaterialCheckBox box = new MaterialCheckBox(activity, b.build());
        activity.setContentView(box);
        shadowOf(Looper.getMainLooper()).idle();
        return box;
    }

    static int color(ColorStateList tint, int... states) {
        // The 1 is returned only when no row of the list matches the given states.
        return tint.getColorForState(states, 1);
    }

    @Test
    public void checkBoxGetsThemeTintUnlessButtonTintIsGiven() {
        MaterialCheckBox box = shownBox(null);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        assertEquals(MaterialColors.getColor(box, R.attr.colorControlActivated), color(tint, attr.state_enabled, attr.state_checked));

        ColorStateList explicit = CompoundButtonCompat.getButtonTintList(shownBox("#ff112233"));
        // An explicit tint applies to the checked and the unchecked enabled states alike.
        assertEquals(0xff112233, color(explicit, attr.state_enabled, attr.state_checked));
        assertEquals(0xff112233, color(explicit, attr.state_enabled));
    }

    @Test
    public void checkBoxTintRowsFollowStatesAndSwitchOff() {
        MaterialCheckBox box = shownBox(null);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        int surface = MaterialColors.getColor(box, R.attr.colorSurface), on = MaterialColors.getColor(box, R.attr.colorOnSurface);
        // The enabled, unchecked state uses onSurface at 54% over surface, while
        // checked-but-disabled and no state both use 38%.
        assertEquals(MaterialColors.layer(surface, on, 0.54f), color(tint, attr.state_enabled));
        assertEquals(MaterialColors.layer(surface, on, 0.38f), color(tint, attr.state_checked));
        assertEquals(MaterialColors.layer(surface, on, 0.38f), color(tint));
        // Switching theme colours off removes the tint. Switching them back on restores the very
        // same list instance.
        box.setUseMaterialThemeColors(false);
        assertNull(CompoundButtonCompat.getButtonTintList(box));
        box.setUseMaterialThemeColors(true);
        assertSame(tint, CompoundButtonCompat.getButtonTintList(box));
    }

    @Test
    public void creditShowsCountAndTapOpensOneExhaustedDialog() {
        CreditComponent credit = new CreditComponent(activity, null);
        credit.setCredit(3);
        assertEquals("3", credit.creditText.getText().toString());
        assertEquals(3, credit.getCredit());

        credit.creditIcon.performClick();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        assertEquals(activity.getString(R.string.credits_exhausted_title), shadowOf(first).getTitle().toString());
        assertEquals(activity.getString(R.string.credits_exhausted_message), shadowOf(first).getMessage().toString());
        // A second tap dismisses the first dialog and shows a new one, and that new dialog is the
        // one held in creditsDialog.
        credit.creditIcon.performClick();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertSame(second, CreditComponent.creditsDialog);
    }

    @Test
    public void creditsAddedLaterRunTheWaitingCallerOnce() {
        CreditComponent credit = new CreditComponent(activity, null);
        assertEquals("0", credit.creditText.getText().toString());
        int[] ran = {0};
        // With a credit of 0 the callback waits, and across the two later credit changes it runs
        // exactly once.
        CreditComponent.handleCreditsExhausted(activity, () -> ran[0]++);
        credit.setCredit(2);
        credit.setCredit(4);
        assertEquals(1, ran[0]);
    }
}
