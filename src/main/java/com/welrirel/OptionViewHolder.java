package com.welrirel;

import android.widget.TextView;

 final class OptionViewHolder {
	 /**
	  * Set once when the row is created and reused for every rebind.
	  */
	 TextView label = null;
 
 	/**
 	 * Init holder.
 	 * @param owner
 	 */
 	OptionViewHolder(OptionListAdapter owner) {
		// no op
 	}
 }
