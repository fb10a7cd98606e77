/*
 * Builds a payment dialog with two screens: a card form where the player picks card type and face
 * value, types card number and password and submits, and a screen offering other payment choices.
 * Nearly all state is static (the hosting activity, order, callback, widgets and cached card
 * fields), so the separate listener classes read and write it directly and values carry over from
 * one dialog to the next. g_activity must be set before showCardView or showOtherView runs,
 * because both resolve every layout, drawable, string and id by name through it. On the card
 * screen, ConfirmClickListener gathers the fields, SubmitRunnable sends them on a worker thread,
 * and MessageHandler reports the outcome to the callback.
 */
package com.gl.mul.billing;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public final class CardPayDialog extends Dialog {

	/**
	 * Assigned in the constructor; every listener in this package resolves its resources through
	 * it, so it must be non-null before any view is shown or touched.
	 */
	public static Activity g_activity;		// 上下文
	/**
	 * Shown by ConfirmClickListener before a submit and dismissed by MessageHandler; showCardView
	 * creates it only when null, while showOtherView replaces it each time.
	 */
	public static ProgressDialog waitCheck;	// 加载进度条
	/**
	 * Replaced by each constructor; SubmitRunnable sets its url field before every request() call.
	 */
	static HttpClient HTTP;					// 网络连接类
	/**
	 * MessageHandler passes true to payResult on MSG_SUCCESS and false on anything else.
	 */
	static PayCallback callback;			// 回调
	
	//-----------------------------------------------------------------------------------------------------------
	
	static PayOrder order;					// 订单信息 
	/**
	 * 1 selects the large card layout and any other value the small one; the constructor sets it
	 * from the screen width.
	 */
	private static int layoutSize = 0;
	private static View contentView;		// 窗体布局
	private static Bitmap backgroundBitmap;	// 背景
	private static BitmapDrawable backgroundDrawable;
	// 其他支付方式界面控件
	public static ImageView otherBackView;
	private static TextView otherPayInfo;
	private static ImageView otherPay1;
	private static ImageView otherPay2;
	private static ImageView otherCancel;
	// 神州付支付界面控件
	private static CheckBox rememberCheckBox;
	private static TextView infoTextView;
	private static Spinner cardTypeSelect;
	private static ImageView cancelView;
	/**
	 * Filled with the same entries as priceArray when saved card info is loaded; emptied by each
	 * showCardView call.
	 */
	public static ArrayList priceList;
	/**
	 * Face-value strings for the saved card type, taken from one of the cardPrice* array
	 * resources.
	 */
	public static String[] priceArray;
	public static EditText cardNumEdit;
	public static EditText cardPasswordEdit;
	public static Spinner priceSelect;
	public static ArrayAdapter priceSelectArrayAdapter;
	public static TextView submitView; 
	public static ImageView backView;
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	// 数据
	static boolean remember = false;			// 记住卡号密码
	/**
	 * Read from the existence of the isPrompt.cc marker file, so the remember notice appears only
	 * on the first check across launches.
	 */
	static boolean promptShown = false;		// 是否已经提示
	/**
	 * Empty fields are stored as the placeholder words "cardID" and "cardPassword";
	 * ConfirmClickListener and showCardView both test for these words.
	 */
	static String cardNumber;					// 缓存-卡号
	static String cardPassword;					// 缓存-密码
	/**
	 * Card-type spinner position kept as a decimal string; showCardView and PriceSelectListener
	 * parse it with Integer.parseInt to choose a price array.
	 */
	static String cardType;							// 卡类型缓存
	/**
	 * First space-separated token of the chosen price entry, so an entry like "30 abc" gives "30".
	 */
	static String cardPrice;					// 金额实际值
	/**
	 * Position in the price spinner; saved to cardInfo.info and restored with setSelection, so it
	 * must stay within the price array.
	 */
	static int priceIndex = 0;						// 金额index
	
	// 消息定义
	static final int MSG_SUCCESS = 1;
	/**
	 * SubmitRunnable posts only MSG_SUCCESS or MSG_FAIL; MessageHandler treats any value other
	 * than MSG_SUCCESS as a failure.
	 */
	static final int MSG_FAIL = 2;
	
	/**
	 * Empty until the constructor points it into the app's files directory; the file holds one
	 * line of five space-separated fields: number, password, type, price index and price.
	 */
	public static String cardInfoPath = "";	// 缓存卡号密码的储存位置	 
	public static String promptPath = "";	// 提示标记文件位置
	
	/**
	 * Built with Handler's no-argument constructor when the class is first loaded, so it delivers
	 * messages on the looper of that thread.
	 */
	public static Handler handler = new MessageHandler();
	
	// 控件监听
	private CompoundButton.OnCheckedChangeListener rememberListener = new RememberCheckListener(this);
	private AdapterView.OnItemSelectedListener priceSelectListener = new PriceSelectListener(this);
	private AdapterView.OnItemSelectedListener cardTypeSelectListener = new CardTypeSelectListener(this);
	private View.OnClickListener otherPay1Listener = new OtherPay1ClickListener(this);
	private View.OnClickListener otherPay2Listener = new OtherPay2ClickListener(this);
	private View.OnClickListener otherCancelListener = new OtherCancelClickListener(this);
	private View.OnClickListener cancelListener = new CancelClickListener(this);
	/**
	 * These four are assigned in the constructor and attached only by showCardView; the back pair
	 * is attached only when isSZF is false.
	 */
	private View.OnClickListener backClickListener;
	private View.OnTouchListener backTouchListener;
	private View.OnClickListener confirmClickListener;
	private View.OnTouchListener confirmTouchListener;
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * 构造函数
	 * @param activity 上下文
	 * @param order 订单
	 * @param isCardPay 支付类型 true:神州付 false:其他支付方式
	 * @param callback 回调函数
	 */
	public CardPayDialog(Activity activity, PayOrder order, boolean isCardPay, final PayCallback callback) {
		// The dialog theme is the style resource named "dialog" in the activity's package.
		super(activity, activity.getResources().getIdentifier("dialog", "style",
				activity.getPackageName()));
		new DialogActionListener(this);
		backClickListener = new OtherRefreshClickListener(this);
		new OtherBackTouchListener(this);
		backTouchListener = new BackTouchListener(this);
		confirmClickListener = new ConfirmClickListener(this);
		new DismissClickListener(this);
		new ButtonTouchListener(this);
		confirmTouchListener = new ConfirmTouchListener(this);
		new OtherClickListener(this);
		new DialogDismissClickListener(this);
		new OkButtonTouchListener(this);
		HTTP = new HttpClient();
		
		CardPayDialog.order = order;			// 订单
		// Both paths sit in the activity's internal files directory, so they are known only after
		// construction and start as empty strings.
		String path = activity.getFilesDir().getAbsolutePath();
		cardInfoPath = path + "/cardInfo.info"; 
		promptPath = path + "/isPrompt.cc"; 
		
		CardPayDialog.callback = callback;		// 回调
        // Must precede showCardView and showOtherView below, which resolve every resource through
        // g_activity.
        g_activity = activity;					// 上下文
        // Android requires window features to be requested before setContentView, which the show
        // methods below call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        promptShown = fileExists(promptPath);
        // The back key cannot cancel this dialog.
        setCancelable(false);
        
		// true shows the card form with the logo in the back slot (isSZF true); false shows the
		// other-payments screen.
		if(isCardPay) 
			showCardView(isCardPay);
		else 
			showOtherView();
			
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Widths above 854 px set layoutSize 1 (large card layout): 1280 gives 1, while 854 or 800
		// give 2.
		Display display = g_activity.getWindowManager().getDefaultDisplay();
		
		// 确定窗口大小 区分大小分辨率机器
		if (display.getWidth() > 854)
			layoutSize = 1;
		else 
			layoutSize = 2;
		
		// 确定宽高比例
        int height = display.getHeight();			// 屏高
        int width = display.getWidth();			// 屏宽
        // Example: a 480 px tall screen gives tempH = 480 - 48 = 432 and tempW = 432 * 27 / 18 =
        // 648, each division truncating.
        int tempH = height - height / 10;	// 高度： 比手机小一圈
        int tempW = tempH * 27 / 18;		// 宽为高的 27：18
        lp.height = tempH;
        lp.width = tempW;
	}
	
	/**
	 * Replaces the file's contents with cardInfor, first creating missing parent directories and
	 * the file; every exception is swallowed and true is returned either way, so callers cannot
	 * tell whether the write happened.
	 */
	public static boolean writeFile(String path,String cardInfor){
		try { 
			File testFile = new File(path);
			if (!testFile.exists()) {
				File testFileDir = new File(testFile.getParent());
				testFileDir.mkdirs(); // 能创建多级目录
				testFile.createNewFile();	// Exception
			}
		} catch (Exception e) {
		} 
		try {
			// Opening without append truncates the file, so it holds only this string afterwards;
			// OutputStreamWriter uses the platform default charset.
			FileOutputStream fout = new FileOutputStream(path);	// Exception
			OutputStreamWriter out = new OutputStreamWriter(fout);
			out.append(cardInfor);
			out.flush();
			out.close();
			fout.close();
		} catch (Exception e) {
		}
		return true;
	}
	
	/**
	 * Rebuilds the content as the card form and, if cardInfo.info exists, restores number,
	 * password, card type, price list and price selection from it. isSZF true puts the logo in the
	 * back slot; false makes it a button that switches to the other-payments screen through
	 * OtherRefreshClickListener.
	 */
	void showCardView(boolean isSZF){
		// The old background bitmap is recycled before the new one is decoded, so two full-size
		// backgrounds are not held at once.
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
		}
		backgroundDrawable = null;
		backgroundBitmap = BitmapFactory.decodeResource(
				g_activity.getResources(),
				g_activity.getResources().getIdentifier(
						"chd_szf_background", "drawable",
						g_activity.getPackageName()));
		backgroundDrawable = new BitmapDrawable(backgroundBitmap);
		contentView = null;
		System.gc();
		
		// 0 is Toast.LENGTH_SHORT; the text is the string resource named promat_card.
		Toast.makeText(
				g_activity,
				g_activity.getResources().getIdentifier("promat_card", "string", g_activity.getPackageName()),
				0).show();
		
		// layoutSize 1 (width above 854) inflates chd_szf_dialog_large; any other value inflates
		// chd_szf_dialog_small.
		if(layoutSize == 1){
			contentView = getLayoutInflater().inflate(
					g_activity.getResources().getIdentifier(
							"chd_szf_dialog_large", "layout",
							g_activity.getPackageName()), null);
		}
		else {
			contentView = getLayoutInflater().inflate(
					g_activity.getResources().getIdentifier(
							"chd_szf_dialog_small", "layout",
							g_activity.getPackageName()), null);
		}
		contentView.setBackgroundDrawable(backgroundDrawable);
		// findViewById only finds these widgets once the content view is set, so this must come
		// before the lookups below.
		setContentView(contentView);
		
		// 加载对话框
		if (waitCheck == null) {
			waitCheck = new ProgressDialog(g_activity);
			waitCheck.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitCheck.setMessage(g_activity.getResources().getString(
					g_activity.getResources().getIdentifier("waitInfo",
							"string", g_activity.getPackageName())));
			waitCheck.setCancelable(false);
			waitCheck.setIndeterminate(false);
		}
		
		// A fresh list each time keeps entries from piling up over repeated calls.
		priceList = new ArrayList();
		cancelView = (ImageView) findViewById(g_activity.getResources().getIdentifier("SZF_cancel", "id", g_activity.getPackageName()));
		cancelView.setClickable(true);
		cancelView.setOnClickListener(cancelListener);
		
		backView = (ImageView) findViewById(g_activity.getResources().getIdentifier("SZF_back", "id", g_activity.getPackageName()));
		if(isSZF){
			backView.setImageDrawable(g_activity.getResources().getDrawable(g_activity.getResources().getIdentifier("chd_gl_logo", "drawable", g_activity.getPackageName())));
		} else {
			backView.setClickable(true);
			backView.setOnClickListener(backClickListener);
			backView.setOnTouchListener(backTouchListener);
		}
		
		// The cardpayinfo string with every {d} replaced by the order price.
		String item_info = g_activity.getString(g_activity.getResources().getIdentifier("cardpayinfo", "string", g_activity.getPackageName())).replace("{d}",order.price);
		infoTextView = (TextView) findViewById(g_activity.getResources().getIdentifier("textView8", "id", g_activity.getPackageName()));
		infoTextView.setText(item_info);
		
		submitView = (TextView)findViewById(g_activity.getResources().getIdentifier("confirm",  "id", g_activity.getPackageName())); 
		submitView.setClickable(true);
		submitView.setOnClickListener(confirmClickListener);
		submitView.setOnTouchListener(confirmTouchListener);
		
		priceSelect = (Spinner) findViewById(g_activity.getResources().getIdentifier("SZF_price", "id", g_activity.getPackageName()));
		priceSelect.setOnItemSelectedListener(priceSelectListener);
	
		cardTypeSelect = (Spinner) findViewById(g_activity.getResources().getIdentifier("SZF_select", "id", g_activity.getPackageName()));
		cardTypeSelect.setOnItemSelectedListener(cardTypeSelectListener);
		
		cardNumEdit = (EditText) findViewById(g_activity.getResources().getIdentifier("cardNum", "id", g_activity.getPackageName()));
		cardPasswordEdit = (EditText) findViewById(g_activity.getResources().getIdentifier("cardPassword", "id", g_activity.getPackageName()));
	
		rememberCheckBox = (CheckBox) findViewById(g_activity.getResources().getIdentifier("rememberNum", "id", g_activity.getPackageName()));
		
		rememberCheckBox.setOnCheckedChangeListener(rememberListener);
		
		// The saved line must hold at least five space-separated fields; for "123 456 1 2 50" the
		// number is 123, password 456, type 1, price index 2 and price 50.
		if (fileExists(cardInfoPath)) {
			String cardInfo = readFile(cardInfoPath);
			String[] split = cardInfo.split(" ");// 切割
			if (split != null) {
				cardNumber = split[0];
				cardPassword = split[1];
				cardType = split[2];
				priceIndex = Integer.parseInt(split[3]);
				cardPrice = split[4];
			}
			// 信息设置
			if (!cardNumber.equals("cardID"))
				cardNumEdit.setText(cardNumber);
			// As with the number, a saved placeholder word is not copied into its edit box, which
			// is left as it is.
			if (!cardPassword.equals("cardPassword"))
				cardPasswordEdit.setText(cardPassword);
			
			// The saved type serves both as the spinner position and as the key of the switch
			// below.
			cardTypeSelect.setSelection(Integer.parseInt(cardType), true);
			
			// Types 0, 1 and 2 choose cardPriceCMCC, cardPriceUnicom and cardPriceTelecom; any
			// other number falls back to cardPriceCMCC, the same mapping PriceSelectListener uses.
			switch(Integer.parseInt(cardType)){
				case 0:
					priceArray = g_activity.getResources().getStringArray(
							g_activity.getResources().getIdentifier(
							"cardPriceCMCC", "array",
							g_activity.getPackageName()));
					break;
				case 1:
					priceArray = g_activity.getResources().getStringArray(
							g_activity.getResources().getIdentifier(
							"cardPriceUnicom", "array",
							g_activity.getPackageName()));
					break;
				case 2:
					priceArray = g_activity.getResources().getStringArray(
							g_activity.getResources().getIdentifier(
							"cardPriceTelecom", "array",
							g_activity.getPackageName()));
					break;
				default:
					priceArray = g_activity.getResources().getStringArray(
							g_activity.getResources().getIdentifier(
							"cardPriceCMCC", "array",
							g_activity.getPackageName()));
					break;
			}
			// 将可选内容与ArrayAdapter连接起来
			for(int i=0;i<priceArray.length;i++)
				priceList.add(priceArray[i]);
			priceSelectArrayAdapter = new ArrayAdapter<String>(g_activity,android.R.layout.simple_spinner_item, priceArray);
			// 将adapter 添加到spinner中
			priceSelectArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			priceSelect.setAdapter(priceSelectArrayAdapter);
			// priceIndex indexes the adapter built from priceArray, so it must be less than
			// priceArray.length.
			priceSelect.setSelection(priceIndex,true);

			// If this changes the box's state, RememberCheckListener runs and sets remember to
			// true.
			rememberCheckBox.setChecked(true);
			return;
		}
		// With no saved file the box is cleared; if that changes its state, RememberCheckListener
		// sets remember false and deletes cardInfo.info.
		rememberCheckBox.setChecked(false);
	}
	
	/**
	 * Reads the whole file into a String in the default charset, with a buffer sized by
	 * File.length(); any exception yields null.
	 */
	private static String readFile(String path) {
		String res = null;
		try {
			File file = new File(path);
			byte[] bytes = new byte[(int) file.length()];
			FileInputStream fin = new FileInputStream(file);	// Exception
			fin.read(bytes);							// Exception
			fin.close();
			res = new String(bytes);
		} catch (Exception e) {
		}
		return res;
	}

	private static boolean fileExists(String path) {
		File file = new File(path);
		return file.exists();
	}
	
	/**
	 * A missing file is skipped; the result of delete() is not checked.
	 */
	public static void deleteFile(String path){
		File file = new File(path);
		if(file.exists())
			file.delete();
	}
	
	public static void resetPrompt(){
	}
	
	/**
	 * 切换到其他支付方式界面
	 */
	public final void showOtherView(){
		// Same background swap as showCardView but with chd_other_background and one layout for
		// every screen size; unlike showCardView, the wait dialog is recreated on every call.
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
		}
		backgroundDrawable = null;
		backgroundBitmap = BitmapFactory.decodeResource(
				g_activity.getResources(),
				g_activity.getResources().getIdentifier(
						"chd_other_background", "drawable",
						g_activity.getPackageName()));
		backgroundDrawable = new BitmapDrawable(backgroundBitmap);
		contentView = null;
		System.gc();
		
		contentView = getLayoutInflater().inflate(
				g_activity.getResources().getIdentifier(
						"chd_other_dialog", "layout",
						g_activity.getPackageName()), null);
		contentView.setBackgroundDrawable(backgroundDrawable);
		setContentView(contentView);
		
		otherBackView = (ImageView)findViewById(g_activity.getResources().getIdentifier("other_back",  "id", g_activity.getPackageName()));
		
		// 加载对话框
		waitCheck = new ProgressDialog(g_activity);
		waitCheck.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitCheck.setMessage(g_activity.getResources().getString(
				g_activity.getResources().getIdentifier("waitInfo",
						"string", g_activity.getPackageName())));
		waitCheck.setCancelable(false);
		waitCheck.setIndeterminate(false);
		
		otherBackView.setImageDrawable(g_activity.getResources().getDrawable(g_activity.getResources().getIdentifier("chd_gl_logo", "drawable", g_activity.getPackageName())));
		
		otherCancel = (ImageView) findViewById(g_activity.getResources().getIdentifier("other_cancel",  "id", g_activity.getPackageName()));
		otherCancel.setClickable(true);
		otherCancel.setOnClickListener(otherCancelListener);
		
		otherPay1 = (ImageView) findViewById(g_activity.getResources().getIdentifier("other_pay_1",  "id", g_activity.getPackageName()));
		otherPay1.setClickable(true);
		otherPay1.setOnClickListener(otherPay1Listener);
		
		otherPay2 = (ImageView) findViewById(g_activity.getResources().getIdentifier("other_pay_2",  "id", g_activity.getPackageName()));
		otherPay2.setClickable(true);
		otherPay2.setOnClickListener(otherPay2Listener);
		
		// The item_info string with {d} replaced by the order price and {s} by the item name.
		String payInfo = g_activity.getString(g_activity.getResources().getIdentifier("item_info",  "string", g_activity.getPackageName())).replace("{d}",order.price).replace("{s}", order.itemName);
		otherPayInfo = (TextView)findViewById(g_activity.getResources().getIdentifier("other_payInfo",  "id", g_activity.getPackageName()));
		otherPayInfo.setText(payInfo);
	}
}
