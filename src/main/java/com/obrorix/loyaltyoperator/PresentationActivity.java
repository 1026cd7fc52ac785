/*
 * Home screen of the operator tablet, which waits for a member card or for a tap. onCreate takes
 * the language from the "default_lang" preference, or the device language when that is unset. It
 * looks up a custom presentation image for that language, then a generic one, applies the locale
 * and builds the layout. With a custom image the screen shows only that image. Otherwise it shows
 * the partner bitmap and requests the group card image through GetGroupCardImage2, whose callbacks
 * dismiss the loading dialog. Tapping the container opens WelcomeNewMember, keys from a barcode
 * reader are collected until ENTER starts CheckinMember, and onResume hands the USB and UDP
 * handlers to the LOController singleton and starts its UDP server. Back and the Disconnect item
 * both open the PasswordFragment dialog.
 */
package com.obrorix.loyaltyoperator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrorix.loyaltyoperator.core.LOController;
import com.obrorix.loyaltyoperator.dialog.PasswordFragment;
import com.obrorix.loyaltyoperator.handler.UdpHandler;
import com.obrorix.loyaltyoperator.handler.UsbHandler;
import com.obrorix.loyaltyoperator.listener.GetGroupCardImageListener;
import com.obrorix.loyaltyoperator.thread.GetGroupCardImage2;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.LoadImage;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.smartLib.bean.Country;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.common.Card;
import com.obrorix.smartLib.common.Card2;
import com.obrorix.smartLib.controller.CustoController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.CountryUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;

import java.util.Locale;

public class PresentationActivity extends ObrorixActivity implements GetGroupCardImageListener, GetGroupCardImage2.Listener {
    private static final String TAG = "PresentationActivity";
    private User u;
    private RelativeLayout mainContainer;
    /**
     * Barcode buffer: null until the first key, reset to "" on each resume and after each ENTER;
     * an empty buffer means no scan is under way.
     */
    private String fillCardnumber = null;
    /**
     * Created only in the standard layout; the three result callbacks dismiss it when it is
     * showing.
     */
    private ProgressDialog progress;
    /**
     * Assigned only in the standard layout, before the card-image request is started, because
     * processResult and processResponse draw into it.
     */
    private ImageView imgCard;
    private UsbHandler usbHandler;
    private UdpHandler udpHandler;
    /**
     * May be empty; locale override, menu flag and per-language image key all depend on it.
     */
    private String lang;
    /**
     * A non-empty value selects the presentation_special layout and hides the support menu item.
     */
    private String presentationImage;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PresentationActivity", "onCreate()");
        // The handlers are created once here and registered with the controller in onResume.
        this.usbHandler = new UsbHandler(this);
        this.udpHandler = new UdpHandler(this);
        ((ObrorixApplication)this.getApplication()).setCurrentActivity(this);
        ((ObrorixApplication)this.getApplication()).updateListener(this);
        // Bluetooth is bound only when NFC is off, no USB reader is counted and BLE is available,
        // so BLE is the card input of last resort.
        if(!LoUtil.isDeviceNFCEnabled(this) && LOController.getInstance().countUSBDevices() == 0 && LoUtil.isBLEAvailable(this)) {
            this.bindBluetoothService();
        }

        this.u = LoUtil.getConnectedUser(this);
        // Copy of the current configuration, so its locale can be changed and then applied with
        // updateConfiguration.
        Configuration config = new Configuration(this.getResources().getConfiguration());
        this.lang = ObrorixUtil.getPreferences(this, "default_lang", this.getResources().getConfiguration().locale.getLanguage());
        // With lang "FR" the key is "tablet.presentation.fr"; an empty result falls back to the
        // generic "tablet.presentation" key.
        this.presentationImage = CustoController.getCustoValue(this, "tablet.presentation." + this.lang.toLowerCase());
        if(ObrorixUtil.isEmpty(this.presentationImage)) {
            this.presentationImage = CustoController.getCustoValue(this, "tablet.presentation");
        }

        if(!ObrorixUtil.isEmpty(this.lang)) {
            config.locale = new Locale(this.lang);
            this.getResources().updateConfiguration(config, this.getResources().getDisplayMetrics());
        }

        // Runs after the locale is applied, so the inflated layout and strings use the chosen
        // language.
        this.initActivity();
    }

    public void onResume() {
        super.onResume();
        Log.d("PresentationActivity", "onResume()");
        Intent intent = this.getIntent();
        Log.d("PresentationActivity", "intent: " + intent);
        Log.d("PresentationActivity", "action: " + intent.getAction());
        Log.d("PresentationActivity", "data: " + intent.getDataString());
        BluetoothFacade app = (BluetoothFacade)this.getApplication();
        // The listener is refreshed only while the Bluetooth service is bound.
        if(app.isBluetoothServiceBinded()) {
            app.updateListener(this);
        }

        // Drops any partial scan left from before the pause.
        this.fillCardnumber = "";
        // The container must hold focus to receive the reader's key events.
        this.mainContainer.requestFocus();

        // The USB handler is registered with the connected group's code; any failure here is only
        // logged and the screen keeps working.
        try {
            LOController controller = LOController.getInstance();
            String codeGroup = LoUtil.getConnectedGroup(this).getCodeGroup();
            controller.setUsbHandler(this.usbHandler, codeGroup);
            controller.setUdpHandler(this.udpHandler);
            controller.startUdpServer();
        } catch (Exception ex) {
            Log.e("PresentationActivity", "Error in browser", ex);
        }

        // Same condition as in onCreate, plus the "bluetooth_bind" preference being unset.
        if(!LoUtil.isDeviceNFCEnabled(this) && LOController.getInstance().countUSBDevices() == 0 && LoUtil.isBLEAvailable(this) && ObrorixUtil.getPreferences(this, "bluetooth_bind", null) == null) {
            this.bindBluetoothService();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the USB handler that onResume registered with the controller.
        LOController.getInstance().removeUsbHandler(usbHandler);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_presentation, menu);
        // The language item shows the country name and flag for lang, for example "fr" looked up
        // as "FR".
        if(!ObrorixUtil.isEmpty(this.lang)) {
            MenuItem item = menu.findItem(R.id.itemLanguage);
            Country country = CountryUtil.getCountry(this.getResources().getConfiguration().locale, this.lang.toUpperCase());
            item.setTitle(country.getCountryName());
            item.setIcon(country.getFlag(this));
        }

        if(!ObrorixUtil.isEmpty(this.presentationImage)) {
            menu.findItem(R.id.itemSupport).setVisible(false);
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than Disconnect go to the superclass, and the call still returns true.
        if (item.getItemId() != R.id.itemDisconnect) {
            super.onOptionsItemSelected(item);
            return true;
        }
        this.showPasswordDialog();
        return true;
    }

    private void showMyDialog(int id) {
        // Only DIALOG_LOADING shows something, the loading dialog, which processResult,
        // processError and processResponse dismiss.
        if(id == ObrorixConstants.DIALOG_LOADING) {
            this.progress = ProgressDialog.show(this, "", this.getString(R.string.mobile_loading), true, true);
        }

    }

    private void initActivity() {
        // The custom image fills the screen, and the action bar hides its home icon and title.
        if(!ObrorixUtil.isEmpty(this.presentationImage)) {
            this.setContentView(R.layout.presentation_special);
            ImageView presentationView = (ImageView)this.findViewById(R.id.presentation_special);
            LoadImage.INSTANCE.loadImage(this, presentationView, this.presentationImage);
            if(this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayShowHomeEnabled(false);
                this.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        } else {
            this.setContentView(R.layout.presentation);
        }

        try {
            this.mainContainer = (RelativeLayout)this.findViewById(R.id.main_container);
            this.mainContainer.setOnClickListener((View v) -> {
                // A tap starts enrolment only when no barcode is half-typed.
                if (ObrorixUtil.isEmpty(this.fillCardnumber)) {
                    Intent welcomeIntent = new Intent(this, WelcomeNewMember.class);
                    this.startActivity(welcomeIntent);
                    this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
            // collects characters typed by a barcode reader until ENTER
            this.mainContainer.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
                if (this.fillCardnumber == null) {
                    this.fillCardnumber = "";
                }

                // Only key-down events count, so each key adds one character, not two.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    char unicodeChar = event.getDisplayLabel();
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        Log.d("PresentationActivity", "Barcode cardnumber: " + this.fillCardnumber);
                        Intent checkinIntent = new Intent(this, CheckinMember.class);
                        checkinIntent.putExtra("uid", this.fillCardnumber);
                        this.startActivity(checkinIntent);
                        this.fillCardnumber = "";
                    } else if ((unicodeChar >= 48) && (unicodeChar <= 122)) {
                        this.fillCardnumber = this.fillCardnumber + unicodeChar;
                    }
                }

                // Every key is consumed, including ENTER and dropped keys, but Back, which goes on to
                // onBackPressed.
                return keyCode != KeyEvent.KEYCODE_BACK;
            });
            // Focus is taken again after the listeners are set so that scanning works at once.
            this.mainContainer.setFocusable(true);
            this.mainContainer.requestFocus();
            // Loading dialog, partner image and card image belong to the standard layout only.
            if(ObrorixUtil.isEmpty(this.presentationImage)) {
                this.showMyDialog(ObrorixConstants.DIALOG_LOADING);
                Bitmap partnerBitmap = LoUtil.loadBitmap(this, "IMAGE_PARTNER");
                ImageView imgPartner = (ImageView)this.findViewById(R.id.imgPartner);
                // Without a stored partner bitmap the ImageView keeps whatever the layout gives
                // it.
                if(partnerBitmap != null) {
                    imgPartner.setImageBitmap(partnerBitmap);
                }

                // Set before the request starts, since its callbacks write into this view.
                this.imgCard = (ImageView)this.findViewById(R.id.imgCard);
                (new GetGroupCardImage2(this, this)).execute(this.u.getGroup());
            }
        } catch (Exception ex) {
            Log.e("PresentationActivity", "Error in browser", ex);
        }

        Log.d("PresentationActivity", "Service started");
    }

    /**
     * Back does not close the screen; it opens the password dialog instead.
     */
    public void onBackPressed() {
        this.showPasswordDialog();
    }

    public void showPasswordDialog() {
        PasswordFragment passwordDialogFragment = new PasswordFragment();
        passwordDialogFragment.show(this.getFragmentManager(), "password");
    }

    /**
     * Dismisses the loading dialog, then shows the card background bitmap; any error is logged and
     * the image stays unchanged.
     */
    public void processResult(Card output) {
        try {
            if(this.progress != null && this.progress.isShowing()) {
                this.progress.dismiss();
            }

            Bitmap background = output.getBackground();
            this.imgCard.setImageBitmap(background);
        } catch (Exception ex) {
            Log.e("PresentationActivity", "Error in create image", ex);
        }
    }

    /**
     * Dismisses the loading dialog first so the error display is not hidden behind it.
     */
    public void processError(ObrorixUnexpectedException e) {
        if (this.progress != null && this.progress.isShowing()) {
            this.progress.dismiss();
        }
        DisplayErrorsKt.display(e, this);
    }

    /**
     * Dismisses the loading dialog and loads the card background from its URL into imgCard.
     */
    @Override
    public void processResponse(Card2 card) {
        if(this.progress != null && this.progress.isShowing()) {
            this.progress.dismiss();
        }
        LoadImage.INSTANCE.loadImage(this, this.imgCard, card.getUrlBackground());
    }

}
