/*
 * Pressing the network error dialog's only button calls closeIgp on the activity, which is reached
 * through the dialog task's client.
 */
package com.solsatra.android.GAND.GloftGF2H;

import android.content.DialogInterface;

final class ErrorClickListener implements DialogInterface.OnClickListener
{
	private ErrorDialogTask task;

	ErrorClickListener(ErrorDialogTask task)
	{
		this.task = task;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		task.owner.activity.closeIgp();
	}
}
