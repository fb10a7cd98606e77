package com.solsatra.android.GAND.GloftGF2H;

import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;

final class ImageButtonTouchListener implements OnTouchListener
{
	private IGPFreemiumActivity activity;

	ImageButtonTouchListener(IGPFreemiumActivity activity)
	{
		this.activity = activity;
	}

	public final boolean onTouch(View v, MotionEvent event)
	{
		boolean result = false;
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction())
		{
		// Down dims the button with a black overlay at alpha 100.
		case MotionEvent.ACTION_DOWN:
			result = true;
			((ImageButton) v).setColorFilter(Color.argb(100, 0, 0, 0), Mode.SRC_ATOP);
			break;
		case MotionEvent.ACTION_UP:
			result = true;
			// Releasing outside the view bounds only clears the tint and
			// does not close.
			if ((x < 0.0f) || (x > v.getWidth()) || (y < 0.0f) || (y > v.getHeight()))
			{
				((ImageButton) v).setColorFilter(Color.argb(0, 0, 0, 0), Mode.SRC_ATOP);
				break;
			}

			activity.closeIgp();
			break;
		case MotionEvent.ACTION_MOVE:
			result = true;
			// On a move the tint follows whether the finger is still inside the
			// bounds.
			if ((x < 0.0f) || (x > v.getWidth()) || (y < 0.0f) || (y > v.getHeight()))
			{
				((ImageButton) v).setColorFilter(Color.argb(0, 0, 0, 0), Mode.SRC_ATOP);
				break;
			}
			((ImageButton) v).setColorFilter(Color.argb(100, 0, 0, 0), Mode.SRC_ATOP);
		}

		return result;
	}
}
