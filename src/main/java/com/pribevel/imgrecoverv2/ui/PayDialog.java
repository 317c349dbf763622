/*
 * Shows an order in a dialog that only its buttons can close. The pay button passes the typed
 * contact number to the callback, and the cancel button calls cancelPay. Neither button dismisses
 * the dialog, so the callback must.
 */
package com.pribevel.imgrecoverv2.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pribevel.imgrecoverv2.R;

/**
 * Shows an order's title, content and price, and takes a contact number before paying.
 */
public class PayDialog extends Dialog {
    private final TextView tvTitle;
    private final TextView tvContent;
    private final TextView tvPrice;

    public interface PayDialogCallback {
        void payConfirm(PayDialog payDialog, String contactno);

        void cancelPay(PayDialog payDialog);
    }

    /**
     * The views are found once here, so show(title, content, price) can refill them each time the
     * dialog is reopened.
     */
    public PayDialog(Activity activity, final PayDialogCallback callback) {
        super(activity);
        setContentView(R.layout.dialog_pay);
        setCancelable(false);
        tvTitle = findViewById(R.id.tv_pay_title);
        tvContent = findViewById(R.id.tv_pay_content);
        tvPrice = findViewById(R.id.tv_pay_price);
        final EditText etContact = findViewById(R.id.et_contact);
        findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact number is passed exactly as typed, possibly empty; any check is the
                // callback's job.
                callback.payConfirm(PayDialog.this, etContact.getText().toString());
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.cancelPay(PayDialog.this);
            }
        });
    }

    public void show(String title, String content, String price) {
        tvTitle.setText(title);
        tvContent.setText(content);
        // The price is shown as given inside a label, so "9.9" shows as 价格:9.9元.
        tvPrice.setText("价格:" + price + "元");
        show();
    }
}
