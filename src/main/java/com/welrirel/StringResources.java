/*
 * Loads one properties file of UI strings chosen by the default locale and exposes its entries as
 * constant strings. StringResourcesHolder creates the single instance on first use, and lookup
 * reads from it. Every static field and the static block call lookup while this class initializes,
 * so the strings are fixed at that moment and a later locale change leaves them as they are. A key
 * with no entry, or a missing file, gives the key itself as the text.
 */
package com.welrirel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import lib.common.util.base.BufferPool;

/**
 * Loads UI strings from a locale specific properties file.
 *
 */
public final class StringResources {
	
	/**
	 * Stays null when no properties file was found; lookup then returns each key as it is.
	 */
	private Properties properties = null;
	
	StringResources() {
	
		/*
		 * As the user-visible messages are defined in a properties file, we load here
		 * the one corresponding to system locale
		 */
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		// Example: language fr and country CA give fr_CA, so the first try is fr_CA.properties,
		// then fr.properties, then en.properties.
		String testString = language + "_" + country;
		String fileName = testString + ".properties";
		BufferPool.log("Loading i18n for " + testString);
		
		InputStream stream = null;
		try {
			// The class loader's getResourceAsStream returns null for a missing path, and the
			// fallback checks below rely on that null.
			ClassLoader loader = this.getClass().getClassLoader();
			stream = loader.getResourceAsStream("assets/plasma/i18n/" + fileName);
			if (stream == null) {
				fileName = language + ".properties";
				stream = loader.getResourceAsStream("assets/plasma/i18n/" + fileName);
			}
			if (stream == null) {
				stream = loader.getResourceAsStream("assets/plasma/i18n/en.properties");
			}
			// The Properties object is created only when a stream is open, so a missing file
			// leaves the field null rather than empty.
			if (stream != null) {
				properties = new Properties();
				properties.load(stream);
			}
		} catch (IOException e) {
			// A read failure is only logged, and construction still completes; lookup then returns
			// keys for any entries that were not read.
			BufferPool.logError(e);
		} finally {
			// The stream is closed on every path, including after a failed load; a failure to
			// close is logged and ignored.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					BufferPool.logError(e);
				}
			}
		}

	}
	
	/**
	 * Reads through the holder because this static method runs during static initialization.
	 * getProperty's default argument returns the key when it is absent, so a missing
	 * IDS_SAPPS_SK_CANCEL shows as that text.
	 */
	private static String lookup(String key) {
		StringResources resources = StringResourcesHolder.instance;
        if (null != resources.properties) {
        	return resources.properties.getProperty(key, key);
		} else {
			return key;
		}
	}
	
	/**
	 * Each constant is resolved once, in textual order, while the class initializes.
	 */
	static final String listButtonText = lookup("IDS_SAPPS_BUTTON_LIST");
	static final String purchaseText = lookup("IDS_SAPPS_SK3_PURCHASE");
	static final String freeNoPayButtonText = lookup("IDS_SAPPS_BUTTON_FREE_M_NO_PAY");
	static final String confirmText = lookup("IDS_SAPPS_SK3_CONFIRM");
	static final String cancelText = lookup("IDS_SAPPS_SK_CANCEL");
	
	static final String paymentInfoHeader = lookup("IDS_SAPPS_HEADER_PAYMENT_INFORMATION");
	static final String paymentMethodLabel = lookup("IDS_SAPPS_BODY_PAYMENT_METHOD");
	
	static final String networkUnavailableMsg = lookup("IDS_SAPPS_POP_NETWORK_UNAVAILABLE");
	static final String purchaseFailedMsg = lookup("IDS_SAPPS_POP_PURCHASE_FAILED_TRY_LATER");
	/**
	 * These four are public so code outside the package can read them; the others are visible only
	 * inside it.
	 */
	public static final String noDataMsg = lookup("IDS_SAPPS_BODY_NO_DATA");
	public static final String waitingMsg = lookup("IDS_SAPPS_BODY_WAITING_ING");
	public static final String informationTitle = lookup("IDS_SAPPS_BODY_INFORMATION");
	public static final String errorTitle = lookup("IDS_SAPPS_BODY_ERROR");
	static final String otherErrorMsg = lookup("IDS_SAPPS_BODY_OTHER_ERROR");
	
	static final String emailNotAllowedMsg = lookup("IDS_SAPPS_BODY_THIS_EMAIL_ADDRESS_CANNOT_BE_USED_IN_THIS_COUNTRY_SAMSUNG_APPS_LAUNCH_ERROR_MSG");
	
	static {
		// Keys that are looked up without keeping the result.
		lookup("IDS_SAPPS_SK_YES_ABB");
		lookup("IDS_SAPPS_SK_NO_ABB");
		lookup("IDS_SAPPS_SK3_REGISTER");
		lookup("IDS_SAPPS_SK3_AGREE");
		lookup("IDS_SAPPS_BUTTON_CYBERCASH");
		lookup("IDS_SAPPS_BUTTON_PREPAID_CARD");
		lookup("IDS_SAPPS_HEADER_REGISTER_CREDIT_CARD");
		lookup("IDS_SAPPS_HEADER_PHONE_BILL");
		lookup("IDS_SAPPS_HEADER_YEAR");
		lookup("IDS_SAPPS_HEADER_TERMS_AND_CONDITIONS");
		lookup("IDS_SAPPS_HEADER_SAMSUNG_APPS_SIGN_IN");
		lookup("IDS_SAPPS_HEADER_INVALID_EMAIL_OR_PASSWORD");
		lookup("IDS_SAPPS_HEADER_PREPAID_CARD_REGISTRATION_ABB");
		lookup("IDS_SAPPS_POP_ENTER_CVC_CODE");
		lookup("IDS_SAPPS_POP_INVALID_YEAR_FOR_EXPIRY_DATE");
		lookup("IDS_SAPPS_POP_INVALID_MONTH_FOR_EXPIRY_DATE");
		lookup("IDS_SAPPS_POP_INVALID_CYBERCASH_ID_OR_PASSWORD");
		lookup("IDS_SAPPS_POP_YOUR_CREDIT_CARD_INFORMATION_HAS_BEEN_SUCCESSFULLY_UPDATED");
		lookup("IDS_SAPPS_POP_CREDIT_CARD_NOT_RECOGNISED_PLEASE_CHECK_ENTERED_CARD_DETAILS_OR_USE_ANOTHER_ONE");
		lookup("IDS_SAPPS_POP_SELECT_OPERATOR");
		lookup("IDS_SAPPS_POP_PURCHASE_WITH_A_DIFFERENT_PHONE_NUMBER_Q");
		lookup("IDS_SAPPS_POP_VERIFICATION_CODE_HAS_BEEN_SENT_CHECK_SMS_AND_ENTER_VERIFICATION_CODE");
		lookup("IDS_SAPPS_POP_SERVICE_PROVIDER_SELECTION_ERROR_OCCURRED");
		lookup("IDS_SAPPS_POP_INVALID_RESIDENT_REGISTRATION_NUMBER");
		lookup("IDS_SAPPS_POP_INCORRECT_VERIFICATION_CODE");
		lookup("IDS_SAPPS_POP_TRANSACTION_CANCELLED_TIMED_OUT");
		lookup("IDS_SAPPS_POP_FAILED_TO_SEND_MESSAGE");
		lookup("IDS_SAPPS_POP_INVALID_PASSWORD");
		lookup("IDS_SAPPS_POP_FAILED_TO_REGISTER_PREPAID_CARD");
		lookup("IDS_SAPPS_BODY_ID");
		lookup("IDS_SAPPS_BODY_EMAIL");
		lookup("IDS_SAPPS_BODY_PASSWORD");
		lookup("IDS_SAPPS_BODY_CREDIT_CARD");
		lookup("IDS_SAPPS_BODY_CARD_TYPE");
		lookup("IDS_SAPPS_BODY_CARD_NUMBER");
		lookup("IDS_SAPPS_BODY_SECURITY_CODE");
		lookup("IDS_SAPPS_BODY_EXPIRY_DATE");
		lookup("IDS_SAPPS_BODY_MONTH");
		lookup("IDS_SAPPS_BODY_YOU_CAN_REGISTER_FOR_SINA_CYBERCASH_USING_ANY_EMAIL_ACCOUNT_MSG_CHN");
		lookup("IDS_SAPPS_BODY_ENTER_PHONE_NUMBER_CHARGES_WILL_BE_ADDED_TO_YOUR_PHONE_BILL_NEXT_MONTH");
		lookup("IDS_SAPPS_BODY_MOBILE_PHONE");
		lookup("IDS_SAPPS_BODY_PHONE_NUMBER");
		lookup("IDS_SAPPS_BODY_RESIDENT_REGISTRATION_NUMBER");
		lookup("IDS_SAPPS_MBODY_VERIFICATION_CODE");
		lookup("IDS_SAPPS_BODY_REQUEST");
		lookup("IDS_SAPPS_BODY_I_HAVE_READ_AND_ACCEPT_THE_TERMS_AND_CONDITIONS");
		lookup("IDS_SAPPS_BODY_PROHIBITED_FOR_AGES_UNDER_PD");
		lookup("IDS_SAPPS_BODY_CONFIRM_PASSWORD");
		lookup("IDS_SAPPS_BODY_ENTER_NUMBERS_ABOVE_TO_BUY");
		lookup("IDS_SAPPS_BODY_PS_APPLICATION_IS_PS_TL");
		lookup("IDS_SAPPS_BODY_NOT_ENOUGTH_BALANCE_AND_NOTIFICATION_MSG_BASARI");
		lookup("IDS_SAPPS_BODY_NOTE_C_YOU_CAN_ONLY_USE_NATIONAL_PREPAID_CARDS");
		lookup("IDS_SAPPS_BODY_PREPAID_CARD_TYPE_ABB");
		lookup("IDS_SAPPS_BODY_PREPAID_CARD_FACE_VALUE");
		lookup("IDS_SAPPS_BODY_TAP_TITLE_TO_READ_FULL_TERMS_TICK_THE_BOX_TO_CONFIRM_YOU_ACCEPT_TERMS_AND_CONDITIONS_THEN_TAP_SAVE_TO_CONTINUE");
		lookup("IDS_SAPPS_BODY_PREPAID_CARD_REGISTERED_PAYMENTS_WILL_AUTOMATICALLY_BE_DEDUCTED_FROM_REGISTERED_CARD");
	}
	
}
