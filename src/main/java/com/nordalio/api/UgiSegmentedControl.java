/*
 * A horizontal RadioGroup whose children are SegmentedControlButton segments, with each segment's
 * index being its child position. Labels, initial selection and optional colors come from XML
 * attributes or from setSegments and setSelectedIndex. The listener hears index changes through
 * the group's own checked-change callback, and both setters can detach it for the duration of a
 * programmatic change. Colors are resolved in updateThemeColors, where any override equal to
 * UgiUiUtil.NULL_COLOR falls back to the UgiUiUtil theme value; they must be reapplied whenever
 * the buttons are rebuilt.
 */
package com.nordalio.api;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

public class UgiSegmentedControl extends RadioGroup implements UgiUiUtil.UgiThemeColored
{
	public interface SelectedIndexChangedListener
	{
		void onSelectedIndexChanged(int selectedIndex);
	}

	private SelectedIndexChangedListener listener;

	public int getThemeColorOverride() { return themeColorOverride; }
	public void setThemeColorOverride(int themeColorOverride)
	{
		this.themeColorOverride = themeColorOverride;
		updateThemeColors();
	}
	/**
	 * Holds UgiUiUtil.NULL_COLOR unless an XML attribute or the setter supplies a color, in which
	 * case that color replaces the shared theme color; the two text overrides below follow the
	 * same rule.
	 */
	private int themeColorOverride;

	public int getTextColorOnThemeColorOverride() { return textColorOnThemeColorOverride; }
	public void setTextColorOnThemeColorOverride(int textColorOnThemeColorOverride) { this.textColorOnThemeColorOverride = textColorOnThemeColorOverride; updateThemeColors(); }
	private int textColorOnThemeColorOverride;

	public int getTextColorOnBackgroundOverride() { return textColorOnBackgroundOverride; }
	public void setTextColorOnBackgroundOverride(int textColorOnBackgroundOverride) { this.textColorOnBackgroundOverride = textColorOnBackgroundOverride; updateThemeColors(); }
	private int textColorOnBackgroundOverride;

	public UgiSegmentedControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.setOrientation(RadioGroup.HORIZONTAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(0, 0, 0, 0);

		this.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id)
			{
				if (listener != null)
				{
					listener.onSelectedIndexChanged(UgiSegmentedControl.this.getSelectedIndex());
				}
			}
		});

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UgiSegmentedControl, 0, 0);
		try
		{
			CharSequence[] segments = typedArray.getTextArray(R.styleable.UgiSegmentedControl_segments);
			if (segments != null)
			{
				String[] segmentStrings = new String[segments.length];
				for (int i = 0; i < segments.length; i++)
				{
					segmentStrings[i] = segments[i].toString();
				}
				// Segments are built before the initial selection is applied, because
				// setSelectedIndex looks up an existing child by position.
				setSegments(segmentStrings, false);
			}
			int initialSelection = typedArray.getInt(R.styleable.UgiSegmentedControl_initialSelection, 0);
			setSelectedIndex(initialSelection, false);

			themeColorOverride = typedArray.getColor(R.styleable.UgiSegmentedControl_themeColor, UgiUiUtil.NULL_COLOR);
			textColorOnThemeColorOverride = typedArray.getColor(R.styleable.UgiSegmentedControl_textColorOnThemeColor, UgiUiUtil.NULL_COLOR);
			textColorOnBackgroundOverride = typedArray.getColor(R.styleable.UgiSegmentedControl_textColorOnBackground, UgiUiUtil.NULL_COLOR);
			// setSegments already colored the buttons before these overrides were read, so this
			// call applies them.
			updateThemeColors();
		}
		finally
		{
			typedArray.recycle();
		}
	}

	public void setSegments(List<String> segments, boolean callListener)
	{
		String[] ss = new String[segments.size()];
		segments.toArray(ss);
		setSegments(ss, callListener);
	}

	public void setSegments(String[] segments, boolean callListener)
	{
		// Detaching matters because adding an already checked button makes the RadioGroup record
		// it and fire its checked-change callback.
		SelectedIndexChangedListener saveListener = listener;
		if (!callListener)
			listener = null;

		// The old selection index carries over to the rebuilt buttons; if the new list is too
		// short for that index, no segment ends up selected.
		int selectedIndex = getSelectedIndex();

		this.removeAllViews();

		for (int i = 0; i < segments.length; i++)
		{
			SegmentedControlButton b = new SegmentedControlButton(this.getContext(), i == 0, i == segments.length - 1);
			b.setText(segments[i]);
			b.setChecked(i == selectedIndex);
			addView(b);
		}

		listener = saveListener;

		updateThemeColors();
	}

	class SegmentedControlButton extends RadioButton
	{
		private final RoundRectShape backgroundShape;

		public SegmentedControlButton(Context context, boolean isFirst, boolean isLast)
		{
			super(context);

			// required for getId() to work.
			this.setId(UgiUiUtil.generateViewId());
			// button drawable should be transparent
			this.setButtonDrawable(new StateListDrawable());

			float cornerRadius = UgiUiUtil.dpToPx(6.0F);
			// The radii array gives x and y for the top-left, top-right, bottom-right and
			// bottom-left corners. The first segment therefore rounds its left side, the last its
			// right side, and a lone segment all four corners.
			backgroundShape = new RoundRectShape(new float[]{isFirst ? cornerRadius : 0, isFirst ? cornerRadius : 0, isLast ? cornerRadius : 0, isLast ? cornerRadius : 0, isLast ? cornerRadius : 0, isLast ? cornerRadius : 0, isFirst ? cornerRadius : 0, isFirst ? cornerRadius : 0}, null, null);
			this.setPadding((int)UgiUiUtil.dpToPx(14.0F), (int)UgiUiUtil.dpToPx(7.0F), (int)UgiUiUtil.dpToPx(14.0F), (int)UgiUiUtil.dpToPx(7.0F));
			this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		}

		void updateColors(final int themeColorToUse, final int textColorOnThemeColorToUse, final int textColorOnBackgroundToUse)
		{
			// From API 17 the background is a state list: an unchecked segment shows only the 2 dp
			// border, and a checked one shows the fill beneath that same border.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			{
				ShapeDrawable bgUnchecked = new ShapeDrawable(backgroundShape);
				bgUnchecked.getPaint().setColor(Color.TRANSPARENT);
				bgUnchecked.getPaint().setStyle(Paint.Style.FILL);

				ShapeDrawable bgChecked = new ShapeDrawable(backgroundShape);
				bgChecked.getPaint().setColor(themeColorToUse);
				bgChecked.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

				ShapeDrawable border = new ShapeDrawable(backgroundShape);
				border.getPaint().setColor(themeColorToUse);
				border.getPaint().setStyle(Paint.Style.STROKE);
				border.getPaint().setStrokeWidth(UgiUiUtil.dpToPx(2.0F));

				StateListDrawable sld = new StateListDrawable();
				sld.addState(new int[] { -android.R.attr.state_checked }, new LayerDrawable(new Drawable[] {border}));
				sld.addState(new int[] { android.R.attr.state_checked }, new LayerDrawable(new Drawable[] {bgChecked, border}));

				this.setBackground(sld);
			}
			else
			{
				// Older versions instead swap a plain background color on each check change; each
				// call replaces the previous listener, so the latest colors apply.
				this.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b)
					{
						if (SegmentedControlButton.this.isChecked())
						{
							SegmentedControlButton.this.setBackgroundColor(themeColorToUse);
						}
						else
						{
							SegmentedControlButton.this.setBackgroundColor(Color.TRANSPARENT);
						}
					}
				});
			}

			// Unchecked text uses the on-background color and checked text uses the on-theme
			// color, matched against these state sets in order.
			this.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_checked}, {android.R.attr.state_checked}}, new int[]{textColorOnBackgroundToUse, textColorOnThemeColorToUse}));
		}
	}

	@Override
	public void updateThemeColors()
	{
		final int themeColorToUse = themeColorOverride != UgiUiUtil.NULL_COLOR ? themeColorOverride : UgiUiUtil.getThemeColorToUse();
		final int textColorOnThemeColorToUse = textColorOnThemeColorOverride != UgiUiUtil.NULL_COLOR ? textColorOnThemeColorOverride : UgiUiUtil.getTextColorOnThemeColorToUse();
		final int textColorOnBackgroundToUse = textColorOnBackgroundOverride != UgiUiUtil.NULL_COLOR ? textColorOnBackgroundOverride : UgiUiUtil.getTextColorOnBackgroundToUse();

		for (int i = 0; i < this.getChildCount(); i++)
		{
			// setSegments adds only SegmentedControlButton children, and adding any other view to
			// the group would make this cast throw ClassCastException.
			SegmentedControlButton b = (SegmentedControlButton)this.getChildAt(i);
			b.updateColors(themeColorToUse, textColorOnThemeColorToUse, textColorOnBackgroundToUse);
		}
	}

	public int getSelectedIndex()
	{
		int id = this.getCheckedRadioButtonId();
		if (id == -1)
			return -1;

		// If the checked id matches no current child, findViewById returns null and -1 is
		// reported.
		RadioButton rb = this.findViewById(id);
		if (rb == null)
			return -1;

		return indexOfChild(rb);
	}

	public void setSelectedIndex(int i, boolean callListener)
	{
		SelectedIndexChangedListener saveListener = listener;
		if (!callListener)
			listener = null;
		// -1 clears the selection. Because getChildAt returns null for -1 and for any index
		// outside the children, such an index checks nothing.
		if (i == -1)
			clearCheck();
		RadioButton rb = (RadioButton)this.getChildAt(i);
		if (rb != null)
			rb.setChecked(true);
		listener = saveListener;
	}

	public void setSelectedIndexChangedListener(SelectedIndexChangedListener listener)
	{
		this.listener = listener;
	}
}
