package com.welrirel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.common.util.base.BufferPool;
import store.PurchaseService;

/**
 * Owner of the purchase screens: the paged item list and the payment options with their confirm
 * and result dialogs. It keeps each dialog by id with its type, asks the purchase service for
 * items and purchases, and shows what the service answers through CallbackHandler.
 */
public final class GameConfig {
	/** Dialog types. */
	static final int ITEM_LIST = 101;
	static final int PAYMENT = 102;
	/** Items asked for at a time, and the count from which no more are loaded. */
	static final int PAGE = 15;
	static final int MAX_ITEMS = 60;

	/** True while a purchase waits for its answer. */
	private static boolean clickBlocked = false;

	private final Activity activity;
	private final PurchaseService service;
	private final CallbackHandler handler = new CallbackHandler(this);
	/**
	 * Lists and payments share this counter, so ids start at 1 and each id names exactly one
	 * dialog.
	 */
	private int lastId = 0;

	final HashMap<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();
	final HashMap<Integer, Integer> dialogTypes = new HashMap<Integer, Integer>();
	/** The item picked in each list dialog, by dialog id. */
	final HashMap<Integer, String> selectedIds = new HashMap<Integer, String>();

	Dialog paymentDialog;
	Dialog confirmDialog;
	private int paymentId;
	PaymentOption selectedOption;
	String productName;
	String productPrice;
	String priceCurrency;

	boolean loadingMore = false;
	ListView listView;
	View loadingFooter;
	private ArrayAdapter<ListItem> itemAdapter;
	private Dialog progressDialog;
	private Dialog alertDialog;
	private Dialog listDialog;
	private TextView headerView;
	private View emptyView;

	public GameConfig(Activity activity, PurchaseService service) {
		this.activity = activity;
		this.service = service;
	}

	static boolean isClickBlocked() {
		return clickBlocked;
	}

	/**
	 * Shows the item list and asks for its first page; more pages load as it scrolls.
	 */
	public void showItems() {
		// A new list replaces listView and itemAdapter. Later pages always go into the newest
		// list.
		int id = ++lastId;
		listView = new ListView(activity);
		loadingFooter = new ProgressBar(activity);
		itemAdapter = new ArrayAdapter<ListItem>(activity, android.R.layout.simple_list_item_1);
		listView.setAdapter(itemAdapter);
		listView.setOnItemClickListener(new ItemClickListener(this, id));
		listView.setOnScrollListener(new ScrollLoadListener(this, MAX_ITEMS, id));
		setHeaderView(text(""));
		// The empty view must be stored before listView.setEmptyView reads the field.
		setEmptyView(text(StringResources.noDataMsg));
		listView.setEmptyView(emptyView);
		Dialog dialog = new AlertDialog.Builder(activity).setTitle(StringResources.listButtonText)
				.setView(column(headerView, emptyView, listView)).create();
		dialog.setOnCancelListener(new CancelDismissListener(this, id));
		dialog.setOnDismissListener(new DismissListener(this));
		keep(id, ITEM_LIST, dialog);
		// This dismisses any previous list dialog still held.
		setListDialog(dialog);
		dialog.show();
		// The first page is items 1 to PAGE, that is 1 to 15. ScrollLoadListener asks for more, up
		// to MAX_ITEMS.
		requestItems(id, 1, PAGE, false);
	}

	/**
	 * Shows the ways to pay for a product, the first one selected.
	 * @param options PaymentOption items, at least one.
	 */
	public void showPayment(String name, String price, String currency, ArrayList options) {
		int id = ++lastId;
		productName = name;
		productPrice = price;
		priceCurrency = currency;
		ListView optionList = new ListView(activity);
		optionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		optionList.setAdapter(new OptionListAdapter(this, activity, 0, options, optionList));
		// An empty options list throws here. The summary shows the first option's price until
		// another option is picked.
		PaymentOption first = (PaymentOption) options.get(0);
		TextView priceView = text(SummaryFormatter.format(first.getPrice(), first.getCurrency(), price, name, currency));
		Button purchase = new Button(activity);
		purchase.setText(StringResources.purchaseText);
		purchase.setOnClickListener(new PurchaseButtonListener(this, purchase));
		Button cancel = new Button(activity);
		cancel.setText(StringResources.cancelText);
		cancel.setOnClickListener(new CancelButtonListener(this));
		optionList.setOnItemClickListener(new OptionSelectListener(this, options, purchase, priceView));
		Dialog dialog = new AlertDialog.Builder(activity).setTitle(StringResources.paymentInfoHeader)
				.setView(column(text(StringResources.paymentMethodLabel), optionList, priceView, purchase, cancel))
				.create();
		dialog.setOnCancelListener(new CancelListener(this, id));
		keep(id, PAYMENT, dialog);
		// Only the latest payment dialog is tracked. An older one's answer no longer matches
		// paymentId.
		paymentId = id;
		paymentDialog = dialog;
		dialog.show();
	}

	/**
	 * Asks the service for items first to last of the list dialog id; the first page shows a
	 * waiting dialog, later ones (more) the list's footer. False when the service refuses.
	 */
	boolean requestItems(int id, int first, int last, boolean more) {
		// When the service refuses, no waiting dialog is shown.
		if (!service.requestItems(handler, id, first, last)) {
			return false;
		}
		if (!more) {
			setProgressDialog(ProgressDialog.show(activity, null, StringResources.waitingMsg));
		}
		return true;
	}

	void onItemSelected(int id, String itemId) {
		headerView.setText(itemId);
		BufferPool.log("Selected " + itemId);
	}

	Dialog createConfirmDialog(final String code) {
		// selectedOption must be set before this runs; its price is read once, when the dialog is
		// built.
		return new AlertDialog.Builder(activity).setTitle(StringResources.confirmText)
				.setMessage(SummaryFormatter.format(selectedOption.getPrice(), selectedOption.getCurrency(),
						productPrice, productName, priceCurrency))
				.setPositiveButton(StringResources.purchaseText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// This is set before the call, so an answer delivered during purchase()
						// can still clear it.
						clickBlocked = true;
						service.purchase(handler, paymentId, code);
					}
				})
				.setNegativeButton(StringResources.cancelText, null).create();
	}

	/**
	 * Closes dialog id and forgets its selection; code is 100 for a user cancel, 0 after a purchase.
	 */
	void closeDialog(int id, int code) {
		// An unknown id does nothing here except log.
		Dialog dialog = dialogs.remove(id);
		dialogTypes.remove(id);
		selectedIds.remove(id);
		if (id == paymentId) {
			paymentDialog = null;
			selectedOption = null;
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		BufferPool.log("Dialog " + id + " closed: " + code);
	}

	/**
	 * The service's answer to request id: a purchase's result, or a page of item ids one a line.
	 */
	void handleResult(int id, int result, String text) {
		// A failed purchase leaves the payment dialog open so the player can try again. Only a
		// paid result closes it.
		if (id == paymentId) {
			clickBlocked = false;
			boolean paid = result == PurchaseService.PAID;
			setAlertDialog(new AlertDialog.Builder(activity)
					.setTitle(paid ? StringResources.informationTitle : StringResources.errorTitle)
					.setMessage(paid ? productName : StringResources.purchaseFailedMsg)
					.setPositiveButton(StringResources.confirmText, null).show());
			if (paid) {
				closeDialog(id, 0);
			}
		} else if (dialogTypes.containsKey(id)) {
			setProgressDialog(null);
			// Resetting this lets scrolling ask for the next page.
			loadingMore = false;
			listView.removeFooterView(loadingFooter);
			// An empty text still adds one blank row, because "".split gives [""]. Trailing
			// newlines add no rows.
			for (String item : text.split("\n")) {
				itemAdapter.add(new ListItem(item));
			}
		}
	}

	void setProgressDialog(Dialog dialog) {
		progressDialog = replace(progressDialog, dialog);
	}

	void setAlertDialog(Dialog dialog) {
		alertDialog = replace(alertDialog, dialog);
	}

	void setListDialog(Dialog dialog) {
		listDialog = replace(listDialog, dialog);
	}

	void setHeaderView(TextView view) {
		headerView = view;
	}

	void setEmptyView(View view) {
		emptyView = view;
	}

	/** Dismisses the dialog a field held unless it is kept. */
	private static Dialog replace(Dialog old, Dialog dialog) {
		// Passing the held dialog again keeps it; passing null just dismisses the old one.
		if (old != null && old != dialog) {
			old.dismiss();
		}
		return dialog;
	}

	private void keep(int id, int type, Dialog dialog) {
		dialogs.put(id, dialog);
		dialogTypes.put(id, type);
	}

	private TextView text(String text) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setPadding(DensityUtil.dpToPx(activity, 16.0f), 0, DensityUtil.dpToPx(activity, 16.0f), 0);
		return view;
	}

	private LinearLayout column(View... views) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (View view : views) {
			layout.addView(view);
		}
		return layout;
	}
}
