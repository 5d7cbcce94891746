/*
 * Wraps a horizontal, determinate ProgressDialog so callers can set up, show, update and close it
 * through one object. The constructor builds the dialog, but nothing appears until
 * showProgressDialog is called. setMax stores the maximum that setProgressReferenceDate uses to
 * place its values in the upper half of the bar. applyFont and the divider tint in
 * showProgressDialog restyle views found inside the dialog. dismiss drops the dialog reference,
 * after which the null-guarded methods do nothing.
 */
package com.allebex.tempo_utility.views.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allebex.tempo_utility.StyleOverride;

public class BMProgressIndicator {

    /**
     * Set to null by dismiss(), which is why several methods check it before use.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so that setProgressReferenceDate can compute half of the range.
     */
    private int max;
    Context context;

    public BMProgressIndicator(Context context, String title, String description) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        this.progressDialog.setTitle(title);
        this.progressDialog.setMessage(description);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    public void setNegativeButton() {
        // The Cancel button dismisses the dialog but leaves the field set, unlike dismiss(), so
        // guarded calls still reach the dismissed dialog.
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.dismiss();
            }
        });
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.progressDialog.setOnCancelListener(listener);
    }

    public void showProgressDialog() {
        // Show the dialog
        this.progressDialog.show();

        // Get the divider
        int dividerId = this.progressDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        // Looked up after show() so that the dialog's layout is in place; getIdentifier returns 0
        // when the id is unknown.
        View divider = this.progressDialog.findViewById(dividerId);

        // Themes such as Material have no title divider.
        if (divider != null) {
            divider.setBackgroundColor(Color.parseColor("#046E9A"));
        }
    }

    public void setProgress(int progress){
        if (this.progressDialog != null) {
            this.progressDialog.setProgress(progress);
        }
    }

    public void setMax(int max){
        this.max = max;
        this.progressDialog.setMax(this.max);
    }

    public void dismiss() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            // After this, setProgress, applyFont and preventCancelOnClickOutside become no-ops.
            this.progressDialog = null;
        }
    }

    public void setProgressReferenceDate(int progress) {
        // Offsets progress by half the max. With max 100, a progress of 10 shows 60. A progress of
        // 48 gives 98, and since 98 + 2 >= 100 the dialog is dismissed without clearing the field.
        int progressAdjusted = (this.max / 2) + progress;
        this.progressDialog.setProgress(progressAdjusted);
        if (progressAdjusted + 2 >= this.max) {
            this.progressDialog.dismiss();
        }
    }

    public void applyFont(Context context, String defFont) {

        if (this.progressDialog != null){
            // The title always uses this asset font, while defFont only styles the message and the
            // buttons.
            String titleFont = "fonts/Montserrat-Regular.ttf";

            Typeface typeface = Typeface.createFromAsset(context.getAssets(), titleFont);
            TextView title = (TextView) (progressDialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android")));
            title.setTypeface(typeface);

            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleLayoutParams.setMargins(0, 0, 0, 0);
            title.setLayoutParams(titleLayoutParams);
            title.setTextSize(18);
            title.setTextColor(Color.BLACK);
            title.setPadding(0, 0, 0, 0);


            this.progressDialog.findViewById(android.R.id.message).setPadding(30, 20, 20, 0);
            TextView message = (TextView)this.progressDialog.findViewById(android.R.id.message);
            FrameLayout.LayoutParams messageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            messageLayoutParams.setMargins(0, 0, 0, 0);
            message.setLayoutParams(messageLayoutParams);

            Button buttonPositive = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button buttonNegative = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            StyleOverride.setDefaultFont(message, context, defFont);
            message.setTextSize(15);

            // A button is null unless one was set, for example by setNegativeButton, so each
            // button is checked separately.
            if (buttonPositive != null) {
                StyleOverride.setDefaultFont(buttonPositive, context, defFont);
                buttonPositive.setTextSize(17);
            }
            if (buttonNegative != null) {
                StyleOverride.setDefaultFont(buttonNegative, context, defFont);
                buttonNegative.setTextSize(17);
            }
        }
    }

    public void preventCancelOnClickOutside() {
        if (this.progressDialog != null) {
            // Touches outside the dialog no longer cancel it, and other cancellation such as back
            // press is unaffected.
            this.progressDialog.setCanceledOnTouchOutside(false);
        }
    }
}
