package com.gl.mul.billing;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The redeem-code dialog: a code field and a confirm button. Confirm closes the dialog and hands the
 * code to the listener.
 */
public final class BillingDialog extends Dialog {
	public BillingDialog(Activity activity, final BillingDialogListener listener) {
		super(activity);
		setTitle("兑换码");
		final EditText code = new EditText(activity);
		code.setId(android.R.id.edit);
		code.setHint("请输入兑换码");
		code.setSingleLine();
		Button confirm = new Button(activity);
		confirm.setId(android.R.id.button1);
		confirm.setText("确定");
		confirm.setOnClickListener(v -> {
			// The dialog closes first, so the confirm button cannot be tapped again while the code
			// is being sent.
			dismiss();
			// Surrounding spaces are trimmed, and an empty field still sends an empty code.
			listener.redeem(code.getText().toString().trim());
		});
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(code);
		layout.addView(confirm);
		setContentView(layout);
	}
}
