/*
 * Keeps CardPayDialog.remember in step with the remember checkbox. The first check ever, with no
 * isPrompt.cc marker, writes the marker and shows a one-off notice built from the promat,
 * promat_info and promat_confirm strings. Unchecking clears remember and deletes the saved
 * cardInfo.info.
 */
package com.gl.mul.billing;

import android.app.AlertDialog;
import android.widget.CompoundButton;

final class RememberCheckListener implements CompoundButton.OnCheckedChangeListener {
	RememberCheckListener(CardPayDialog cardPayDialog) {
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton,
			boolean check) {
		if (check) {
			CardPayDialog.remember = true;
			// The flag is set and the marker written before the notice is shown, so later checks
			// in this session or after a restart skip it.
			if (!CardPayDialog.promptShown) {
				CardPayDialog.promptShown = true;
				CardPayDialog.writeFile(CardPayDialog.promptPath, "true");
				(new AlertDialog.Builder(CardPayDialog.g_activity))
						.setTitle(
								CardPayDialog.g_activity
										.getResources()
										.getString(
												CardPayDialog.g_activity
														.getResources()
														.getIdentifier(
																"promat",
																"string",
																CardPayDialog.g_activity
																		.getPackageName())))
						.setMessage(
								CardPayDialog.g_activity
										.getResources()
										.getString(
												CardPayDialog.g_activity
														.getResources()
														.getIdentifier(
																"promat_info",
																"string",
																CardPayDialog.g_activity
																		.getPackageName())))
						.setPositiveButton(
								CardPayDialog.g_activity
										.getResources()
										.getString(
												CardPayDialog.g_activity
														.getResources()
														.getIdentifier(
																"promat_confirm",
																"string",
																CardPayDialog.g_activity
																		.getPackageName())),
								null).show();
			}
		} else {
			CardPayDialog.remember = false;
			// With remember off, ConfirmClickListener writes nothing, so once this file is gone no
			// card details stay on disk.
			CardPayDialog.deleteFile(CardPayDialog.cardInfoPath);
		}
	}
}
