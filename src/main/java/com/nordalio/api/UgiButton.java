/*
 * Extends Button so that its text color follows three states: grey while disabled, a normal color
 * while enabled, and a pressed color while pressed. The normal and pressed colors come from the
 * buttonColor and buttonPressedColor XML attributes or from the setters. When an override holds
 * UgiUiUtil.NULL_COLOR, the matching UgiUiUtil theme color is used instead. Each constructor and
 * setter ends in updateThemeColors, so the text colors always match the current overrides.
 */
package com.nordalio.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.Button;

public class UgiButton extends Button implements UgiUiUtil.UgiThemeColored {
    // Text color used while the button is enabled and not pressed.
    // NULL_COLOR means the theme's button color is used.
    private int buttonColorOverride = UgiUiUtil.NULL_COLOR;
    public int getButtonColorOverride() {
        return buttonColorOverride;
    }
    /**
     * Rebuilds the text colors at once, so a change shows without recreating the view.
     */
    public void setButtonColorOverride(final int newValue) {
        buttonColorOverride = newValue;
        updateThemeColors();
    }

    // Text color used while the button is pressed.
    // NULL_COLOR means the theme's pressed button color is used.
    private int buttonPressedColorOverride = UgiUiUtil.NULL_COLOR;
    public int getButtonPressedColorOverride() {
        return buttonPressedColorOverride;
    }
    public void setButtonPressedColorOverride(final int newValue) {
        buttonPressedColorOverride = newValue;
        updateThemeColors();
    }

    public UgiButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initCommon(context, attrs, 0, 0);
    }

    public UgiButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UgiButton(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCommon(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Picks a constructor by API level, because the four-argument Button constructor only exists
     * from Lollipop on.
     */
    public static UgiButton create(final Context context,
                                   final AttributeSet attrs,
                                   final int defStyleAttr,
                                   final int defStyleRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new UgiButton(
                  context,
                  attrs,
                  defStyleAttr,
                  defStyleRes);
        }

        // Below Lollipop the three-argument constructor has no style-resource parameter, so
        // defStyleRes is applied as the theme of a wrapping context instead.
        final Context themedContext = new ContextThemeWrapper(context, defStyleRes);
        return new UgiButton(
              themedContext,
              attrs,
              defStyleAttr);
    }

    private void initCommon(final Context context,
                            final AttributeSet attrs,
                            final int defStyleAttr,
                            final int defStyleRes) {
        // Resolves attributes from the XML, then defStyleAttr, then defStyleRes; an attribute that
        // none of them sets reads back as NULL_COLOR.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
              attrs,
              R.styleable.UgiButton,
              defStyleAttr,
              defStyleRes);
        try {
            buttonColorOverride = a.getColor(R.styleable.UgiButton_buttonColor, UgiUiUtil.NULL_COLOR);
            buttonPressedColorOverride = a.getColor(R.styleable.UgiButton_buttonPressedColor, UgiUiUtil.NULL_COLOR);
            // The fields are assigned directly here rather than through the setters, so this call
            // is what applies the first colors.
            updateThemeColors();
        } finally {
            // Recycles the TypedArray in finally so it is released even if reading a color throws.
            a.recycle();
        }
    }

    @Override
    public void updateThemeColors() {
        final int buttonColor = (buttonColorOverride != UgiUiUtil.NULL_COLOR)
              ? buttonColorOverride
              : UgiUiUtil.getButtonColorToUse();

        final int buttonPressedColor = (buttonPressedColorOverride != UgiUiUtil.NULL_COLOR)
              ? buttonPressedColorOverride
              : UgiUiUtil.getButtonPressedColorToUse();

        // The first matching state set wins. A disabled button that is also pressed matches the
        // first entry and shows 0xffcccccc, not the pressed color.
        setTextColor(new ColorStateList(
              new int[][]{
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{-android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_pressed}
              },
              new int[]{
                    0xffcccccc,
                    buttonColor,
                    buttonPressedColor
              }
        ));
    }
}
