package store;

import android.os.Handler;

import java.util.List;

/**
 * Stand-in for the store's purchase service. It pages through the item list it is given and
 * answers every purchase unpaid unless a test's own call sets it paid. Each answer is a message to
 * the given handler: what is the caller's request id, arg1 the result (PAID or UNPAID for a
 * purchase, 0 for items), obj the item ids one a line, or the purchased code.
 */
public final class PurchaseService {
	public static final int PAID = 0;
	public static final int UNPAID = 1;

	private final List<String> items;
	private boolean paid = false;

	public PurchaseService(List<String> items) {
		this.items = items;
	}

	/** For tests only: answer purchases paid. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/**
	 * Sends items first to last (counted from 1) that exist; false when first is past the end.
	 */
	public boolean requestItems(Handler replies, int id, int first, int last) {
		if (first > items.size()) {
			return false;
		}
		String text = String.join("\n", items.subList(first - 1, Math.min(last, items.size())));
		replies.obtainMessage(id, 0, 0, text).sendToTarget();
		return true;
	}

	public void purchase(Handler replies, int id, String code) {
		replies.obtainMessage(id, paid ? PAID : UNPAID, 0, code).sendToTarget();
	}
}
