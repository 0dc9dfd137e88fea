/*
 * Builds a modal dialog from a fluent Builder: callers set strings, lists, callbacks and flags,
 * then build() passes the Builder to the private constructor. The constructor inflates one fixed
 * layout and, section by section, hides or fills the title, message, progress bar, button bar,
 * text field, checkbox row, menu buttons, single-choice list and custom view, based on which
 * Builder values are set. Which of the cancel, neutral and OK strings are set decides how the
 * buttons fill the left, center and right slots. The OK handler picks one of three paths: text
 * input, then choice confirmation, then the plain OK completion. Listeners share state only
 * through captured locals, such as a one-element selected-index array. Window dimming, a rounded
 * themed background and theme colors are applied last.
 */
package com.nordalio.api;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

//
// A generic dialog class for various modal use cases.
//
class UgiDialog extends Dialog {
    /**
     * Holds every option as a field with a getter and a chaining setter. Nothing is checked here;
     * the constructor reads the values once. The OK and menu handlers call their completions
     * without null checks, so the matching completion must be set for each feature that uses one.
     */
    public static class Builder {
        private final Context mContext;
        public Context getContext() { return mContext; }

        /**
         * Runs after dismissal when OK is tapped and neither initial edit text nor choices are
         * set; null means nothing runs.
         */
        private Runnable mOkCompletion;
        /**
         * Runs from the dialog's cancel listener. It therefore fires for the cancel button, for
         * back presses when the dialog is cancelable, and for outside touches when those are
         * enabled.
         */
        private Runnable mCancelCompletion;
        /**
         * Runs after the neutral (center) button dismisses the dialog.
         */
        private Runnable mNeutralCompletion;
        private String mOkString;
        private String mCancelString;
        private String mNeutralString;
        private String mTitle;
        private String mMessage;

        /**
         * When non-null, shows the checkbox row with this label. Its checked state reaches only
         * the TextInputCompletion.
         */
        private String mSwitchText;
        private boolean mInitialSwitchValue;
        /**
         * Each entry becomes one tappable button. The tapped position is passed to MenuCompletion
         * after dismissal.
         */
        private List<String> mMenuItems;
        /**
         * When non-null, shows a single-choice list. Unless initial edit text is also set, it
         * switches OK to the confirmation path.
         */
        private List<String> mChoices;

        private MenuCompletion mMenuCompletion = null;
        private ChoicesCompletion mChoiceCompletion = null;
        private ChoicesConfirmationCompletion mChoicesConfirmationCompletion = null;
        /**
         * Shows the progress bar; no other code here changes its visibility.
         */
        private boolean mActivityIndicator = false;
        private View mCustomView;
        /**
         * Any non-null value, even an empty string, shows the edit field. OK then delivers the
         * field's text instead of running the plain OK completion.
         */
        private String mInitialEditText;
        /**
         * Decides whether OK is enabled for the current text; with no completion set, OK stays
         * enabled.
         */
        private EnableForEditTextCompletion mEnableForEditTextCompletion;
        private TextInputCompletion mTextInputCompletion = null;

        /**
         * Passed to Dialog.setCancelable; default true.
         */
        private boolean mCancelable = true;
        public boolean getCancelable() { return mCancelable; }
        public Builder withCancelable(boolean cancelable) {
            this.mCancelable = cancelable;
            return this;
        }

        /**
         * Defaults to false, so outside touches do not cancel unless this is set.
         */
        private boolean mCanceledOnTouchOutside = false;
        public boolean getCanceledOnTouchOutside() { return mCanceledOnTouchOutside; }
        public Builder withCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.mCanceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public String getTitle() { return mTitle; }
        public Builder withTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public String getMessage() { return mMessage; }
        public Builder withMessage(String message) {
            this.mMessage = message;
            return this;
        }

        public String getOkString() { return mOkString; }
        public Builder withOkString(String okString) {
            this.mOkString = okString;
            return this;
        }

        public String getCancelString() { return mCancelString; }
        public Builder withCancelString(String cancelString) {
            this.mCancelString = cancelString;
            return this;
        }

        public String getNeutralString() { return mNeutralString; }
        public Builder withNeutralString(String neutralString) {
            this.mNeutralString = neutralString;
            return this;
        }

        public Runnable getOkCompletion() { return mOkCompletion; }
        public Builder withOkCompletion(Runnable okCompletion) {
            this.mOkCompletion = okCompletion;
            return this;
        }

        public Runnable getCancelCompletion() { return mCancelCompletion; }
        public Builder withCancelCompletion(Runnable cancelCompletion) {
            this.mCancelCompletion = cancelCompletion;
            return this;
        }

        public Runnable getNeutralCompletion() { return mNeutralCompletion; }
        public Builder withNeutralCompletion(Runnable neutralCompletion) {
            this.mNeutralCompletion = neutralCompletion;
            return this;
        }

        public boolean getActivityIndicator() { return mActivityIndicator; }
        public Builder withActivityIndicator(boolean activityIndicator) {
            this.mActivityIndicator = activityIndicator;
            return this;
        }

        public String getInitialEditText() { return mInitialEditText; }
        public Builder withInitialEditText(String initialEditText) {
            this.mInitialEditText = initialEditText;
            return this;
        }

        public EnableForEditTextCompletion getEnableForEditTextCompletion() { return mEnableForEditTextCompletion; }
        public Builder withEnableForEditTextCompletion(EnableForEditTextCompletion enableForEditTextCompletion) {
            this.mEnableForEditTextCompletion = enableForEditTextCompletion;
            return this;
        }

        public TextInputCompletion getTextInputCompletion() { return mTextInputCompletion; }
        public Builder withTextInputCompletion(TextInputCompletion textInputCompletion) {
            this.mTextInputCompletion = textInputCompletion;
            return this;
        }

        /**
         * Applied to the edit field only when initial edit text is set.
         */
        private int mInputType = InputType.TYPE_CLASS_TEXT;
        public int getInputType() { return mInputType; }
        public Builder withInputType(int inputType) {
            this.mInputType = inputType;
            return this;
        }

        public String getSwitchText() { return mSwitchText; }
        public Builder withSwitchText(String switchText) {
            this.mSwitchText = switchText;
            return this;
        }

        public boolean getInitialSwitchValue() { return mInitialSwitchValue; }
        public Builder withInitialSwitchValue(boolean initialSwitchValue) {
            this.mInitialSwitchValue = initialSwitchValue;
            return this;
        }

        public List<String> getMenuItems() { return mMenuItems; }
        public Builder withMenuItems(List<String> menuItems) {
            this.mMenuItems = menuItems;
            return this;
        }

        public MenuCompletion getMenuCompletion() { return mMenuCompletion; }
        public Builder withMenuCompletion(MenuCompletion menuCompletion) {
            this.mMenuCompletion = menuCompletion;
            return this;
        }

        public List<String> getChoices() { return mChoices; }
        public Builder withChoices(List<String> choices) {
            this.mChoices = choices;
            return this;
        }

        /**
         * Seeds the selected index that OK reports, and also the list row that is scrolled to and
         * checked. It should be a valid index into the choices.
         */
        private int mInitialChoice = 0;
        public int getInitialChoice() { return mInitialChoice; }
        public Builder withInitialChoice(int initialChoice) {
            this.mInitialChoice = initialChoice;
            return this;
        }

        public ChoicesCompletion getChoiceCompletion() { return mChoiceCompletion; }
        public Builder withChoiceCompletion(ChoicesCompletion choiceCompletion) {
            this.mChoiceCompletion = choiceCompletion;
            return this;
        }

        public ChoicesConfirmationCompletion getChoicesConfirmationCompletion() { return mChoicesConfirmationCompletion; }
        public Builder withChoicesConfirmationCompletion(ChoicesConfirmationCompletion choicesConfirmationCompletion) {
            this.mChoicesConfirmationCompletion = choicesConfirmationCompletion;
            return this;
        }

        public View getCustomView() { return mCustomView; }
        public Builder withCustomView(View customView) {
            this.mCustomView = customView;
            return this;
        }

        /**
         * When false, the close button is removed with GONE, and the title row then shows only if
         * a title exists.
         */
        private boolean mShowCloseButton = false;
        public boolean getShowCloseButton() { return mShowCloseButton; }
        public Builder withShowCloseButton(boolean showCloseButton) {
            this.mShowCloseButton = showCloseButton;
            return this;
        }

        /**
         * Installed only when at least one button string is set, because it is applied inside the
         * button-bar branch.
         */
        private DialogInterface.OnKeyListener mOnKeyListener = null;
        public DialogInterface.OnKeyListener getOnKeyListener() { return mOnKeyListener; }
        public Builder withOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
            this.mOnKeyListener = onKeyListener;
            return this;
        }

        public Builder(Context context) {
            this.mContext = context;
        }

        /**
         * Any Throwable from construction is logged together with the context and rethrown
         * unchanged, so callers still see the original error.
         */
        public UgiDialog build() {
            try {
                return new UgiDialog(this);
            }
            catch (Throwable t) {
                Ugi.log("UgiDialog.build: context = " + getContext(), t);
                throw t;
            }
        }
    }

    //
    // Callback interfaces.
    //
    public interface TextInputCompletion { void exec(String newText, boolean checked); }
    /**
     * Returns whether OK should be enabled. It is called once with the initial text and again
     * after every edit.
     */
    public interface EnableForEditTextCompletion { boolean exec(String text); }
    /**
     * Receives the zero-based position of the tapped menu item.
     */
    public interface MenuCompletion { void exec(int idx); }
    public interface ChoicesCompletion { void exec(int idx, String choice); }
    /**
     * Receives the selected index and text plus okAction. Running okAction dismisses the dialog
     * and calls ChoicesCompletion; not running it leaves the dialog open.
     */
    public interface ChoicesConfirmationCompletion { void exec(int idx, String choice, Runnable okAction); }

    /**
     * The constructor configures every section in order. The close button must be set before the
     * title, and the title row's visibility depends on it. All dynamic views must exist before the
     * final theme-color pass walks the view tree.
     */
    @SuppressLint("RtlHardcoded")
    private UgiDialog(final Builder builder) {
        super(builder.getContext());

        // Window features must be requested before content is set, so this call has to precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ugi_dialog);
        setCancelable(builder.getCancelable());
        setCanceledOnTouchOutside(builder.getCanceledOnTouchOutside());

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Caps the dialog at 85% of the screen width; for example, 1080px wide gives 918px. The
        // width is only ever lowered. MATCH_PARENT and WRAP_CONTENT are negative, so they never
        // exceed the cap and stay as they are.
        final int maxWidthDueToScreenWidth = displaymetrics.widthPixels * 85 / 100;
        LinearLayout ugi_dialog_layout = findViewById(R.id.ugi_dialog_layout);
        ViewGroup.LayoutParams params = ugi_dialog_layout.getLayoutParams();
        if (params.width > maxWidthDueToScreenWidth) {
            params.width = maxWidthDueToScreenWidth;
        }
        ugi_dialog_layout.setLayoutParams(params);

        // The close button only dismisses the dialog; it does not call cancel, so the cancel
        // completion is not run.
        ImageButton closeButton = findViewById(R.id.ugi_dialog_close_button);

        boolean showCloseButton = builder.getShowCloseButton();
        if (showCloseButton) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UgiDialog.this.dismiss();
                }
            });
        }
        else {
            closeButton.setVisibility(View.GONE);
        }

        // Must run after the close button's visibility is final, because setTitle reads it to
        // decide whether the title row stays visible.
        setTitle(builder.getTitle());

        setMessage(builder.getMessage());

        int themeColorToUse = UgiUiUtil.getThemeColorToUse();
        // The window background is the theme color lightened by 0.20, and the stroke uses the
        // unmodified theme color.
        int backgroundColor = UgiUiUtil.lightenColor(themeColorToUse, 0.20);

        ProgressBar ugi_dialog_progress_bar = findViewById(R.id.ugi_dialog_progress_bar);
        ugi_dialog_progress_bar.setVisibility(builder.getActivityIndicator() ? View.VISIBLE : View.GONE);

        // A one-element array lets the list click listener write the index and the OK listener
        // read it, since captured locals must be effectively final.
        final int[] selectedIndex = new int[] { builder.getInitialChoice() };

        final List<String> choices = builder.getChoices();
        final String initialEditText = builder.getInitialEditText();
        final String switchText = builder.getSwitchText();
        final boolean initialSwitchValue = builder.getInitialSwitchValue();

        ImageView dialog_button_divider = findViewById(R.id.ugi_dialog_button_divider);

        final EditText ugi_dialog_edit_text = findViewById(R.id.ugi_dialog_edit_text);
        final CheckBox ugi_dialog_check_box = findViewById(R.id.ugi_dialog_check_box);
        TextView ugi_dialog_check_box_text = findViewById(R.id.ugi_dialog_check_box_text);
        View ugi_dialog_check_box_row = findViewById(R.id.ugi_dialog_check_box_row);

        String cancelString = builder.getCancelString();
        String neutralString = builder.getNeutralString();
        String okString = builder.getOkString();

        // Assigned only inside the button-bar branch. It can point at a button that stays hidden,
        // such as the right slot when only cancel is set.
        UgiButton okButton = null;

        // Registered before any button exists, so every cancel path, including the cancel button's
        // call to cancel(), reaches the cancel completion.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Runnable r = builder.getCancelCompletion();
                if (r != null) {
                    r.run();
                }
            }
        });

        // With no button strings at all, the whole bar is hidden, and the key listener below is
        // not installed.
        if ((cancelString == null) && (neutralString == null) && (okString == null)) {
            dialog_button_divider.setVisibility(View.GONE);
            findViewById(R.id.ugi_dialog_button_bar).setVisibility(View.GONE);
        }
        else {
            // Tints the divider above the buttons with the theme color only when the bar is shown.
            dialog_button_divider.setBackgroundColor(themeColorToUse);

            UgiButton dialog_left_button = findViewById(R.id.ugi_dialog_left_button);
            UgiButton dialog_center_button = findViewById(R.id.ugi_dialog_center_button);
            UgiButton dialog_right_button = findViewById(R.id.ugi_dialog_right_button);

            // Prep for a variable number (0-3) of buttons by making sure all buttons have
            // their space allocated but they are initially invisible. (IMPORTANT to set
            // the left and right to INVISIBLE vs GONE, so if the center is the only
            // visible button it is still centered.)
            dialog_left_button.setVisibility(View.INVISIBLE);
            dialog_center_button.setVisibility(View.GONE);
            dialog_right_button.setVisibility(View.INVISIBLE);

            // Placement examples: OK alone goes to center; neutral with OK puts OK on the right
            // and neutral in the center; cancel with OK puts cancel on the left and OK on the
            // right.
            if (cancelString == null) {
                // If there is no cancel string, special case things so the confirmation button
                // goes to the right or center depending on if it is the only button or not.
                if (neutralString != null) {
                    okButton = dialog_right_button;
                }
                else {
                    okButton = dialog_center_button;
                }
            }
            else {
                UgiButton cancelButton = null;
                if (okString != null) {
                    cancelButton = dialog_left_button;
                    okButton = dialog_right_button;
                }
                else {
                    // Without an OK button, the cancel button takes the center position.
                    cancelButton = dialog_center_button;
                    okButton = dialog_right_button;
                }

                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(cancelString);
                // If cancel is the only button, bold it like a primary button.
                if ((neutralString == null) && (okString == null)) {
                    // When cancel is the only button, it is bolded as the primary action.
                    cancelButton.setTypeface(null, Typeface.BOLD);
                }
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling runs the cancel completion through the cancel listener below.
                        cancel();
                    }
                });
            }

            // Without a listener, the dialog keeps the default key handling.
            if (builder.getOnKeyListener() != null) {
                setOnKeyListener(builder.getOnKeyListener());
            }

            if (neutralString != null) {
                dialog_center_button.setVisibility(View.VISIBLE);
                dialog_center_button.setText(neutralString);
                dialog_center_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses before running the completion, so the completion may show
                        // another dialog.
                        dismiss();
                        Runnable r = builder.getNeutralCompletion();
                        if (r != null) {
                            r.run();
                        }
                    }
                });
            }

            // OK priority: initial edit text first, then choices, then the plain OK completion.
            // For example, with both edit text and choices set, OK only delivers the text.
            if (okString != null) {
                okButton.setVisibility(View.VISIBLE);
                okButton.setText(okString);
                okButton.setTypeface(null, Typeface.BOLD);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (initialEditText != null) {
                            // Reads the text before dismissing, and passes the checkbox state even
                            // when the checkbox row is hidden.
                            final String s = ugi_dialog_edit_text.getText().toString();

                            dismiss();
                            builder.getTextInputCompletion().exec(s, ugi_dialog_check_box.isChecked());
                        } else if (choices != null) {
                            // An index of -1 is passed through with a null choice text. Any other
                            // index must be valid for the choices list.
                            // The index is kept with its text, so a row tapped while the
                            // confirmation is pending does not change the choice.
                            final int index = selectedIndex[0];
                            // An index of -1 yields null text without touching the list. For
                            // example, with choices ["A","B"] and index 1, the confirmation
                            // receives (1, "B").
                            final String selectedText = index != -1 ? choices.get(index) : null;

                            // The dialog is not dismissed here; only okAction dismisses it, so the
                            // confirmation can decline and keep the dialog open.
                            builder.getChoicesConfirmationCompletion().exec(
                                index,
                                selectedText,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        dismiss();

                                        builder.getChoiceCompletion().exec(index, selectedText);
                                    }
                                });
                        } else {
                            dismiss();
                            Runnable r = builder.getOkCompletion();
                            if (r != null) {
                                r.run();
                            }
                        }
                    }
                });
            }
        }

        if (initialEditText == null) {
            // Removes the field entirely, so no keyboard is requested on show.
            ugi_dialog_edit_text.setVisibility(View.GONE);
        }
        else {
            ugi_dialog_edit_text.setText(initialEditText);
            ugi_dialog_edit_text.setInputType(builder.getInputType());
            // Places the cursor after the initial text, so typing appends to it.
            ugi_dialog_edit_text.setSelection(initialEditText.length());

            // A final copy is needed because okButton is reassigned above and so cannot be
            // captured by the watcher.
            UgiButton finalOkButton = okButton;
            // Evaluates the initial text once, so OK starts enabled or disabled correctly before
            // any typing.
            doOnTextChanged(finalOkButton, builder.getEnableForEditTextCompletion(), ugi_dialog_edit_text);
            ugi_dialog_edit_text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Re-evaluated after every edit, including deletions.
                    doOnTextChanged(finalOkButton, builder.getEnableForEditTextCompletion(), ugi_dialog_edit_text);
                }
            });
        }

        if (switchText == null) {
            ugi_dialog_check_box_row.setVisibility(View.GONE);
        }
        else {
            ugi_dialog_check_box_text.setText(switchText);
            // The initial state is set only when the row is shown.
            ugi_dialog_check_box.setChecked(initialSwitchValue);
        }

        LinearLayout ugi_dialog_menu_item_container = findViewById(R.id.ugi_dialog_menu_item_container);
        List<String> menuItems = builder.getMenuItems();

        if (menuItems == null) {
            ugi_dialog_menu_item_container.setVisibility(View.GONE);
        }
        else {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert(inflater != null);

            // Menu buttons get 5dp side margins. Vertical margins are 10dp for fewer than 8 items
            // and 5dp otherwise; for example, 3 items get 10dp and 8 items get 5dp.
            final int leftRightMargin = (int)UgiUiUtil.dpToPx(5);
            float fTopBottomMargin = 5.0f;
            if (menuItems.size() < 8) {
                fTopBottomMargin = 10.0f;
            }
            final int topBottomMargin = (int)UgiUiUtil.dpToPx(fTopBottomMargin);

            for (int i = 0; i < menuItems.size(); ++i) {
                // Inflating with the container as parent but without attaching gives the button
                // layout params of the container's type, so the margins below apply before
                // addView.
                UgiButton b = (UgiButton)inflater.inflate(R.layout.ugi_dialog_menu_button, ugi_dialog_menu_item_container, false);
                if (b.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) b.getLayoutParams();
                    p.setMargins(leftRightMargin, topBottomMargin, leftRightMargin, topBottomMargin);
                }
                b.setText(menuItems.get(i));
                b.setTypeface(null, Typeface.NORMAL);

                // Copies the loop index into a final local, so each click listener reports its own
                // position.
                final int itemIndex = i;
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses before calling the completion, so the completion runs with the
                        // dialog already closing.
                        dismiss();

                        builder.getMenuCompletion().exec(itemIndex);
                    }
                });
                ugi_dialog_menu_item_container.addView(b);
            }
        }

        ListView ugi_dialog_choices = findViewById(R.id.ugi_dialog_choices);
        if (choices == null) {
            ugi_dialog_choices.setVisibility(View.GONE);
        }
        else {
            // Uses the adapter below, which tints each row's radio check mark with the theme
            // color.
            final ArrayAdapter choiceAdapter = new CustomAdapter(builder.getContext(),
                    R.layout.ugi_dialog_single_list_item, choices);

            ugi_dialog_choices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap only records the position; nothing completes until OK is pressed.
                    selectedIndex[0] = position;
                }
            });

            ugi_dialog_choices.setAdapter(choiceAdapter);
            // Scrolls to and checks the initial choice, so the list shows the same row that OK
            // would report untouched.
            ugi_dialog_choices.setSelection(builder.getInitialChoice());
            ugi_dialog_choices.setItemChecked(builder.getInitialChoice(), true);
        }

        View customView = builder.getCustomView();
        LinearLayout customViewContainer = findViewById(R.id.ugi_dialog_custom_view_container);
        if (customView != null) {
            // The custom view is added as is, with no layout params set here.
            customViewContainer.addView(customView);
        } else {
            customViewContainer.setVisibility(View.GONE);
        }

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // Dims the content behind the dialog to 45%.
        layoutParams.dimAmount = 0.45f;
        dialogWindow.setAttributes(layoutParams);

        // Round corners.
        GradientDrawable backgroundShape = new GradientDrawable();
        // Radius and stroke use the local dpToPx, which relies on system density. For example, at
        // density 2.0, the 8dp radius becomes 16px and the 4dp stroke becomes 8px.
        backgroundShape.setCornerRadius(dpToPx(8));
        backgroundShape.setColor(backgroundColor);
        backgroundShape.setStroke(dpToPx(4), themeColorToUse);
        dialogWindow.setBackgroundDrawable(backgroundShape);

        // Uses a custom enter and exit animation style for the dialog window.
        getWindow().getAttributes().windowAnimations = R.style.ugi_dialog_OvershootDialogAnimation;

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Focus and the soft keyboard are requested only after the window is shown; only
                // dialogs with an edit field do this.
                if (initialEditText != null) {
                    ugi_dialog_edit_text.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(ugi_dialog_edit_text, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });

        // Runs last, so menu buttons, list views and the custom view added above are all included
        // in the theme-color pass.
        UgiUiUtil.updateThemeColorsInChildren(this.getWindow().getDecorView());
    }

    /**
     * Enables OK from the completion's verdict on the current text; with no completion, OK is
     * always enabled.
     */
    private void doOnTextChanged(UgiButton okButton,
                                 EnableForEditTextCompletion c,
                                 EditText et) {
        if (c != null) {
            okButton.setEnabled(c.exec(et.getText().toString()));
        } else {
            okButton.setEnabled(true);
        }
    }

    /**
     * Tints each row's check mark. On API 21 and up it uses a tint list with the same theme color
     * for both states. On API 16 to 20 it builds a checked/unchecked drawable pair with a color
     * filter. Lower levels keep the default look.
     */
    private class CustomAdapter extends ArrayAdapter<String> {
        public CustomAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view instanceof CheckedTextView) {
                CheckedTextView checkedView = (CheckedTextView) view;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Both the unchecked and checked states get the theme color, so only the
                    // mark's shape shows the selection.
                    checkedView.setCheckMarkTintList(new ColorStateList(
                            new int[][] { new int[] {-android.R.attr.state_checked}, new int[] {android.R.attr.state_checked}, },
                            new int[] { UgiUiUtil.getThemeColorToUse(), UgiUiUtil.getThemeColorToUse(), }));
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Drawable uncheckedImage = checkedView.getResources().getDrawable(R.drawable.ugi_radio_unchecked);
                    Drawable checkedImage = checkedView.getResources().getDrawable(R.drawable.ugi_radio_checked);
                    StateListDrawable sld = new StateListDrawable();
                    sld.addState(new int[] { -android.R.attr.state_checked }, uncheckedImage);
                    sld.addState(new int[] { android.R.attr.state_checked }, checkedImage);
                    // SRC_ATOP recolors the opaque pixels of both radio images with the theme
                    // color.
                    sld.setColorFilter(UgiUiUtil.getThemeColorToUse(), PorterDuff.Mode.SRC_ATOP);
                    checkedView.setCheckMarkDrawable(sld);
                }
            }

            return view;
        }
    }

    public void setTitle(String title) {
        TextView dialog_title = findViewById(R.id.ugi_dialog_title);
        if (title == null) {
            dialog_title.setVisibility(View.GONE);
        } else {
            // Check for an embedded possible font size.
            dialog_title.setVisibility(View.VISIBLE);
            if (title.startsWith("@smaller@")) {
                title = title.substring("@smaller@".length());
                dialog_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                dialog_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }
            dialog_title.setText(title);
        }

        boolean visible = ((title != null) || (findViewById(R.id.ugi_dialog_close_button).getVisibility() != View.GONE));
        findViewById(R.id.ugi_dialog_title_row).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMessage(String message) {
        TextView dialog_message = findViewById(R.id.ugi_dialog_message);
        if (message == null) {
            dialog_message.setVisibility(View.GONE);
        }
        else {
            dialog_message.setVisibility(View.VISIBLE);

            // Check for an embedded possible non-default gravity and/or font size.
            if (message.startsWith("@left@")) {
                message = message.substring("@left@".length());
                dialog_message.setGravity(Gravity.LEFT);
            }
            if (message.startsWith("@smaller@")) {
                message = message.substring("@smaller@".length());
                dialog_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            dialog_message.setText(message);
        }
    }

    /**
     * Converts with the system display density and truncates toward zero. For example, 4dp at
     * density 2.625 is 10.5, which becomes 10px.
     */
    static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
