/*
 * Shows a message dialog with a title, a message and a positive and a negative button, built from
 * the dialog_custom layout under the FullHeightDialog style. The constructor inflates the layout
 * and makes this object the click handler of both buttons, so the setters can be used straight
 * after construction. Each setter writes into a view or stores a listener. A click goes through
 * onClick, which runs the stored listener for the pressed button and then dismisses.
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
 * 自定义提示框
 */

public class CustomDialog extends Dialog implements View.OnClickListener {
    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    private ImageView iconView;

    /**
     * Set by the setters and read only in onClick; each stays null until its setter runs.
     */
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public CustomDialog(Context context) {
        super(context, R.style.FullHeightDialog);

        // Views are inflated inside the constructor, so the text and button fields are ready
        // before any setter call.
        initView();
    }

    /*
     * 初始化视图显示
     */
    protected void initView() {
        setContentView(R.layout.dialog_custom);
        titleView = findViewById(R.id.tv_title);
        messageView = findViewById(R.id.tv_message);
        positiveButton = findViewById(R.id.btn_positive);
        negativeButton = findViewById(R.id.btn_negative);
        iconView = findViewById(R.id.image);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    public void setNegativeButton(int resId, DialogInterface.OnClickListener l) {
        // The resource id is resolved through the dialog's context; an id that names no string
        // makes getString throw.
        negativeButton.setText(getContext().getString(resId));

        negativeListener = l;
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setPositiveButton(int resId, DialogInterface.OnClickListener l) {
        positiveButton.setText(getContext().getString(resId));
        positiveListener = l;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_positive) {
            // A listener must be set before the button is clicked, as it is called without a null
            // check. The listener is called before dismiss. Positive passes 0 and negative passes
            // 1, not the DialogInterface button constants.
            positiveListener.onClick(this, 0);
            dismiss();
        } else if (id == R.id.btn_negative) {
            negativeListener.onClick(this, 1);
            dismiss();
        }
    }

    @Override
    public void setTitle(int resId) {
        // Both setTitle overrides write to the layout's tv_title view and do not call super, so
        // the window's own title is not set.
        titleView.setText(getContext().getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
