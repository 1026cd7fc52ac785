/*
 * Shared fixed values for the app: shared-preference key names, operating modes, server paths and
 * full addresses, activity request and result codes, menu item values, box event codes, dialog
 * ids, network settings and the codes used for server replies. Most fields are final, but some are
 * plain static fields. Any code can reassign those at run time, and they are not compile-time
 * constants.
 */
package com.obrorix.loyaltyoperator.util;

public class ObrorixConstants {
	// preferences
	public static final String PREF_APIKEY = "apikey";
	/**
	 * The key strings, not the constant names, are what ends up stored in preferences, so changing
	 * a string leaves values saved under the old one unreachable.
	 */
	public static final String PREF_MODE = "mode";
	public static final String PREF_PORT = "port";
	public static final String PREF_SCHEME = "scheme";
	public static final String PREF_MOBILE_KEY = "mobile_key";
	public static final String PREF_CONNECTED_USER = "connected_user";
	public static final String PREF_CONNECTED_GROUP = "connected_group";
	public static final String PREF_UNLOCK_PASSWORD = "unlock_password";
	public static final String PREF_SERVER_URL = "serverurl";
	public static final String PREF_CONNECT_UID = "connect_uid";
	public static final String PREF_BLUETOOTH_BIND = "bluetooth_bind";
	public static final String PREF_DEFAULT_LANGUAGE = "default_lang";
	public static final String PREF_ERROR_TO_SEND = "error_to_send";
	public static final String PREF_FIRE_CHECKIN = "fire_chekin";
	public static final String PREF_FIRE_CHECKIN_UID = "fire_chekin_uid";
	public static final String PREF_COMP_PARAMS = "com_params";
	public static final String PREF_BLUETOOTH_ENABLED = "bluetooth_enabled";


	// variables dans shared pref
	public static final String FIRST_LAUNCH = "first_launch";

	// modes LO & presentation
	public static final String MODE_LO = "LO";
	public static final String MODE_PRESENTATION = "PRESENTATION";

	/**
	 * Values starting with a slash carry no scheme or host, so a server address has to be put in
	 * front of them before use; like the other non-final strings here, they can be reassigned at
	 * run time.
	 */
	public static String LOGIN_URL = "/loyaltyoperator/card/low/loginJSon.jsp";
	public static String FIRST_MOBILE_CONNECT = "https://portal.vendor.example/loyaltyoperator/firstMobileConnect.jsp";
	public static String GET_CUSTO = "/loyaltyoperator/ImageProducer.do?filename=CLIENT_CUSTO";
	public static final String OBRORIX_SUPPORT_TEAMVIEWER = "http://www.vendor.example/support/pages/fr-FR/helpdesk.php";
	public static final String OBRORIX_LO_HELP_URL = "https://portal.vendor.example/loyaltyoperator/help/lot.jsp?os=android&model=tablet&lang=";

	public static final String LOG_TAG = "LOTablet";

	/**
	 * These two codes and the RESULT_FROM_ codes below are not final, so they are not compile-time
	 * constants and cannot appear as switch case labels, unlike ACTIVITY_RESULT_MEMBER and
	 * ACTIVITY_RESULT_CHECK_PARTNER.
	 */
	public static int REQUEST_ASSOC_CARD = 1122;
	public static int RESULT_ASSOC_CARD = 2211;
	public static final int ACTIVITY_RESULT_MEMBER = 42;
	public static final int ACTIVITY_RESULT_CHECK_PARTNER = 51;
	public static final String PREF_IMAGE_PARTNER = "IMAGE_PARTNER";
	public static final String PREF_CONNECTED_USER_FIRSTNAME = "ObrorixConstants_PREF_CONNECTED_USER_FIRSTNAME";
	public static final String PREF_CONNECTED_USER_LASTNAME = "ObrorixConstants_PREF_CONNECTED_USER_LASTNAME";
	public static int RESULT_FROM_TAKE_PICTURE = 456;
	public static int RESULT_FROM_CHOOSE_PICTURE = 789;
	public static int RESULT_FROM_INFO = 123;

	// Menu item
	public static final int MENU_ITEM_LIST_MEMBRE = 0;
	/**
	 * The menu values run 0 to 4 with no gaps or repeats, so a new item needs a value not already
	 * taken.
	 */
	public static final int MENU_ITEM_NEW_MEMBRE = 1;
	public static final int MENU_ITEM_ADVANCED_SEARCH = 2;
	public static final int MENU_ITEM_SCAN_1D2D = 3;
	public static final int MENU_ITEM_CCDX = 4;

	public static final int BOX_END_SEQUENCE = 140; // fermeture-ouverture de la
													// porte
	public static final int BOX_LID_CLOSED = 131; // fermeture de la porte
	public static final int BOX_LID_OPEN = 132; // ouverture de la porte

	public static final String BOX_OPEN = "open";
	public static final String BOX_DATA = "date";
	public static final String BOX_CLOSE = "close";
	public static final String BOX_ID_ACTION = "IdBoxAction";

	public static final int LIMIT_ROW_COUNT = 15;

	public static String OBRORIX_PREF = "ObrorixNFC";
	public static String OBRORIX_VERSION_FILE = "https://portal.vendor.example/doc/VersionsApplis.txt";
	public static String SHOW_MEMBER_URL = "/loyaltyoperator/card/low/showMemberMobile.jsp?uid=";
	public static String GET_COMP_PARAM = "/loyaltyoperator/card/low/retrieveCompParamFromGroupAndAsso.jsp";
	public static final String SERVLET_IMAGE_URL = "https://portal.vendor.example/loyaltyoperator/ImageUploader.do?idGroup=GGG&idMember=MMM";

	// Dialog
	public static final int DIALOG_UPDATE = 30;
	/**
	 * Dialog ids run from 30 to 37 without gaps, and each value is distinct so the dialogs can be
	 * told apart.
	 */
	public static final int DIALOG_ADD_PT = 31;
	public static final int DIALOG_ADD_CA = 32;
	public static final int DIALOG_USE_COUPON = 33;
	public static final int DIALOG_LOADING = 34;
	public static final int DIALOG_SAVE = 35;
	public static final int DIALOG_USE_GIFT = 36;
	public static final int DIALOG_RESERVE_GIFT = 37;

	/**
	 * The port is a plain static field, so it can be changed at run time, while the reception
	 * timeout is final.
	 */
	public static int UDP_PORT = 9876;
	public static final int RECEPTION_TIMEOUT = 15000;

	// Code return from server
	public static final int WHAT_ERROR = -44;
	/**
	 * Every error code here is negative, from -1 to -13 plus WHAT_ERROR at -44, and every other
	 * code is 0 or from 10 to 14, so a sign test alone separates failures from the rest.
	 */
	public static final int WHAT_MSG_ERROR = -1;
	public static final int WHAT_MSG_ERROR_WRONG_BASIC_AUTH = -2;
	public static final int WHAT_MSG_OK = 0;
	public static final int WHAT_MSG_DRAWABLE = 10;
	public static final int WHAT_MSG_NEW_CLIENT = 11;
	public static final int WHAT_MSG_SAVE_IMG_MEMBER = 12;
	public static final int WHAT_MSG_IMPORT_CLIENT = 13;
	public static final int WHAT_MSG_USE_GIFT = 14;
	public static final int WHAT_MSG_ERROR_CARD_UNKNOW = -10;
	public static final int WHAT_MSG_ERROR_USER_CARD = -12;
	public static final int WHAT_MSG_ERROR_CARD_NOT_ASSOCIATED = -13;

	// URL
	public static final String BADGAGE_URL = "/apiv1/badgage.do";

}
