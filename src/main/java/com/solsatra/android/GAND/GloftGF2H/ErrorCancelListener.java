/*
 * When the network error dialog is cancelled, for example with the back key, this calls closeIgp
 * on the owning activity.
 */
package com.solsatra.android.GAND.GloftGF2H;

import android.content.DialogInterface;

final class ErrorCancelListener implements DialogInterface.OnCancelListener
{
	private ErrorDialogTask task;

	ErrorCancelListener(ErrorDialogTask task)
	{
		this.task = task;
	}

	public final void onCancel(DialogInterface dialog)
	{
		task.owner.activity.closeIgp();
	}
}
