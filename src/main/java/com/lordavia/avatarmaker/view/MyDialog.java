/*
 * Shows a confirm dialog from the dialog_my layout, with a title, a message and two buttons whose
 * labels come either from string resources or from plain strings. Construction inflates the views
 * and makes this object the click handler of both buttons. The setters then fill in text and keep
 * one DialogInterface listener per button, and onClick calls the listener for the pressed button
 * before dismissing.
 */
package com.lordavia.avatarmaker.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.avatarmaker.R;

/**
 * 自定义弹窗
 */

public class MyDialog extends Dialog implements View.OnClickListener {
    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    private ImageView iconView;

    /**
     * Each stays null until its setter runs and is read only in onClick.
     */
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public MyDialog(Context context) {
        super(context, R.style.FullHeightDialog);

        initView();
    }

    protected void initView() {
        setContentView(R.layout.dialog_my);
        titleView = findViewById(R.id.tv_title);
        messageView = findViewById(R.id.tv_message);
        positiveButton = findViewById(R.id.btn_positive);
        negativeButton = findViewById(R.id.btn_negative);
        iconView = findViewById(R.id.image);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    /**
     * The id is looked up through the dialog's context, and getString throws for an id that names
     * no string.
     */
    public void setNegativeButton(int resId, DialogInterface.OnClickListener l) {
        negativeButton.setText(getContext().getString(resId));

        negativeListener = l;
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Takes the label as literal text; calling either overload again replaces both the label and
     * the listener.
     */
    public void setNegativeButton(String text, DialogInterface.OnClickListener l) {
        negativeButton.setText(text);

        negativeListener = l;
    }

    public void setPositiveButton(int resId, DialogInterface.OnClickListener l) {
        positiveButton.setText(getContext().getString(resId));
        positiveListener = l;
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener l) {
        positiveButton.setText(text);
        positiveListener = l;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_positive) {
            // setPositiveButton or setNegativeButton must have run first, because the listener is
            // called without a null check. The which argument is 0 for positive and 1 for
            // negative, and dismiss runs only after the listener returns.
            positiveListener.onClick(this, 0);
            dismiss();
        } else if (id == R.id.btn_negative) {
            negativeListener.onClick(this, 1);
            dismiss();
        }
    }

    @Override
    public void setTitle(int resId) {
        // Neither setTitle override calls super, so the text goes only to tv_title and not to the
        // window title.
        titleView.setText(getContext().getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
