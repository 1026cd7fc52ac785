/*
 * Static helpers shared by the tablet screens: fetching text over HTTP, showing toasts and
 * dialogs, storing bitmaps as private files, reading the logged-in user and group back from JSON
 * in preferences, building and reading dynamic criteria input rows, looking up a smart-card
 * description, and checking NFC, Bluetooth LE and battery. No state is kept between calls; each
 * method works only from its arguments, the app preferences and the app resources. The criteria
 * helpers work as a pair. buildAndCreateCriteriaViews adds a row and returns its input widget.
 * checkAndFillCriteria later reads that same widget, chosen by the same type and list id, checks
 * it and copies its value onto a Criteria bean through a reflective setter.
 */
package com.obrorix.loyaltyoperator.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.dialog.CustomDatePickerDialog;
import com.obrorix.loyaltyoperator.dialog.DefaultDialog;
import com.obrorix.smartLib.bean.Criteria;
import com.obrorix.smartLib.bean.CriteriaDef;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.CustoController;
import com.obrorix.smartLib.controller.LovController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoUtil {
	
	/**
	 * Fetches the version file from the URL resolved through the stored preferences and parses it
	 * as Java properties. Any failure returns null, so callers must null-check. A reply that
	 * getStringFromConnection turns into an empty string still parses, into an empty Properties
	 * rather than null.
	 */
	public static Properties getVersionProperties(Context context) {
		
		Properties loVersionProperties = null;
		try {
			URL url = new URL(ObrorixUtil.loadUrlWithPref(context, ObrorixConstants.OBRORIX_VERSION_FILE));
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.connect();
			String propertiesString = getStringFromConnection(con);
			loVersionProperties = new Properties();
			loVersionProperties.load(new StringReader(propertiesString));
		} catch (Exception ex) {
			Log.e("LOTablet", "Error while openning the properties file");
		}
		return loVersionProperties;
	}
	
	/**
	 * Performs a GET with HTTP Basic authentication, sending strStationPass Base64-encoded as it
	 * stands. Returns an empty string when the URL is malformed or the request fails.
	 * strStationPass must not be null, because the NullPointerException from getBytes is not
	 * caught here.
	 */
	public static String getWebContent(final String strStationPass, final String strUrl) {
		String webContent  = "";
		try {
			URL url = new URL(strUrl);
		    HttpURLConnection con = (HttpURLConnection) url.openConnection();
		    // Turns off the response cache so each call fetches the current content from the
		    // server.
		    con.setUseCaches(false);
		    // NO_WRAP matters here: the default encoder appends a line break, which would end up
		    // inside the header value.
		    con.setRequestProperty ("Authorization", "Basic " + Base64.encodeToString(strStationPass.getBytes(), Base64.NO_WRAP));
		    con.connect();
		    webContent = getStringFromConnection(con);
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return webContent;
	}

	/**
	 * Reads the whole response body line by line and ends every line with \n, so a body without a
	 * trailing newline gains one. An I/O error is printed and whatever was read so far is
	 * returned, which may be empty.
	 */
	public static String getStringFromConnection(final HttpURLConnection con) {
	    BufferedReader in = null;
	    final StringBuilder sb = new StringBuilder();
	    String line;
	    try {
	        in = new BufferedReader(new InputStreamReader(con.getInputStream()));
	        while ((line = in.readLine()) != null) {
	            sb.append(line);
	            sb.append("\n");
	        }
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	    }
	    finally {
	        // Runs in finally so the connection is released on both the success path and the error
	        // path.
	        con.disconnect();
	    }
	    return sb.toString();
	}

	public static String loadUrlWithPref(Context context, String urlString) {
		return ObrorixUtil.loadUrlWithPref(context, urlString);
	}
		
	public static void showInfoToast(Context context, String msg) {
		showCustomToast(context, msg, R.layout.popup_info);
	}

	public static void showQuestionToast(Context context, String msg) {
		showCustomToast(context, msg, R.layout.popup_question);
	}

	public static void showErrorToast(Context context, String msg) {
		showCustomToast(context, msg, R.layout.popup_error);
	}

	/**
	 * Inflates the given layout, puts msg into its TextView with id text and shows it as a long
	 * toast. A null context is ignored silently. The layout must contain R.id.text, or setText
	 * throws.
	 */
	private static void showCustomToast(Context context, String msg, int layoutTosShow) {
		if (context == null) {
			return;
		}
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    if (inflater != null) {
		    // A toast view has no parent, so it is inflated without a root; the lint suppression
		    // covers that.
		    @SuppressLint("InflateParams") View layout = inflater.inflate(layoutTosShow, null, false);
		
		    TextView toastTextView = layout.findViewById(R.id.text);
		    toastTextView.setText(msg);
	
		    Toast toast = new Toast(context);
	        toast.setDuration(Toast.LENGTH_LONG);
	        toast.setView(layout);
	        toast.show();
	    }
	}

	public static void showInfoDialog(Activity activity, String msg) {
		showCustomDialog(activity, msg, R.layout.dialog_info);
	}
	
	public static void showQuestionDialog(Activity activity, String msg) {
		showCustomDialog(activity, msg, R.layout.dialog_question);
	}
	
	public static void showErrorDialog(Activity activity, String msg) {
		showCustomDialog(activity, msg, R.layout.dialog_error);
	}

	/**
	 * Shows a DefaultDialog fragment tagged dialog, passing it the message and layout id. Every |
	 * in msg becomes a line break, so "Saved|Restart" shows on two lines. If a fragment tagged
	 * dialog is already present, the new one is dropped, so these helpers show at most one such
	 * dialog at a time. msg must not be null.
	 */
	public static void showCustomDialog(Activity activity, String msg, int layoutTosShow) {
		DefaultDialog myFragment = new DefaultDialog();
		Bundle args = new Bundle();
		args.putString("message", msg.replace("|", "\n"));
		args.putInt("layout", layoutTosShow);
		myFragment.setArguments(args);
		if (activity.getFragmentManager().findFragmentByTag("dialog") == null) {
		    myFragment.show(activity.getFragmentManager(), "dialog");
		}
	}

	/**
	 * Decodes a bitmap from the app's private files. The .application/octet-stream suffix is
	 * removed first, the same way storeBitmap removes it, so both methods resolve the same file
	 * name. Returns null for an empty name, for a missing file (not logged) or when the data
	 * cannot be decoded.
	 */
	public static Bitmap loadBitmap(final Context context, final String filename) {
		FileInputStream fis = null;
		Bitmap theBitmap = null;
		try {
			if (!ObrorixUtil.isEmpty(filename)) {
				fis = context.openFileInput(filename.replace(".application/octet-stream", ""));
				theBitmap = BitmapFactory.decodeStream(fis);
			}
		} catch (FileNotFoundException ex) {
			// DO NOT LOG AND DO NOT THROW EXCEPTION FOR FNF
		} finally {
			// The stream is closed in finally so it is released whether or not decoding succeeded.
			try {
				if(fis != null)
					fis.close();
			} catch (IOException e) {
				Log.e("LOTablet", "LoUtil loadBitmap fis.close()", e);
			}
		}
		return theBitmap;
	}

	/**
	 * Deserialises the JSON stored under the connected_user preference into a User with Jackson.
	 * Returns null when nothing is stored or when the JSON does not map onto User.
	 */
	public static User getConnectedUser(Context context) {
		ObjectMapper mapper = null;
		String userString = ObrorixUtil.getPreferences(context, "connected_user");
		if (!ObrorixUtil.isEmpty(userString)) {
			mapper = new ObjectMapper();
			try {
				return mapper.readValue(userString, User.class);
			} catch (Exception e) {
				Log.e("LOTablet", "getConnectedUser - mapper User", e);
			}
		}
		return null;
	}

	/**
	 * Same as getConnectedUser, but reads the connected_group preference and binds it to Group.
	 */
	public static Group getConnectedGroup(Context context) {
		ObjectMapper mapper = null;
		String groupString = ObrorixUtil.getPreferences(context, "connected_group");
		if (!ObrorixUtil.isEmpty(groupString)) {
			mapper = new ObjectMapper();
			try {
				return mapper.readValue(groupString, Group.class);
			} catch (Exception e) {
				Log.e("LOTablet", "getConnectedGroup - mapper Group", e);
			}
		}
		return null;
	}

	/**
	 * Reads only the id member of the stored group JSON, without binding a whole Group. optInt
	 * returns 0 when id is missing or not numeric, so such a stored object yields 0 rather than
	 * null. Null comes back only when nothing is stored or the string is not valid JSON.
	 */
	public static Integer getConnectedGroupId(Context context) {
		String groupString = ObrorixUtil.getPreferences(context, "connected_group");
		if (!ObrorixUtil.isEmpty(groupString)) {
			JSONObject obj = null;
			try {
				obj = new JSONObject(groupString);
				return obj.optInt("id");
			} catch (JSONException e) {
				Log.e("LOTablet", "getConnectedGroupId - mapper User", e);
			}
		}
		return null;
	}

	/**
	 * Writes the bitmap as a JPEG at quality 95 under the same suffix-stripped name that
	 * loadBitmap reads. MODE_PRIVATE replaces any existing file of that name. Errors are only
	 * logged, so the caller gets no sign that the write failed.
	 */
	public static void storeBitmap(final Context context, final Bitmap theBitmap, final String filename) {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(filename.replace(".application/octet-stream", ""), Context.MODE_PRIVATE);
			theBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			fos.flush();
		} catch (Exception ex) {
			Log.e("LOTablet", "LoUtil storeBitmap", ex);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				Log.e("LOTablet", "LoUtil storeBitmap", e);
			}
		}
	}
	
    /**
     * Builds one labelled input row for a criteria definition, adds it to layout and returns the
     * input view. The label is the customised text for the description key when one exists, else
     * the description itself. A description longer than 8 characters stacks the label above the
     * input. A shorter one places it to the left, in a centred label 200 pixels wide.
     */
    @SuppressLint("SetTextI18n") 
    public static View buildAndCreateCriteriaViews(final Context mContext, final ViewGroup layout, CriteriaDef field, final boolean favoritCheck) {
	      Configuration c = new Configuration(mContext.getResources().getConfiguration());
	      String lang = c.locale.getLanguage();
	      
	      LinearLayout myLinearLayout = new LinearLayout(mContext);
	      myLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
	      myLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	      TextView myTextView = new TextView(mContext);
	      String custoValue = CustoController.getCustoValue(mContext, field.getCritereDescr());
	      myTextView.setText(ObrorixUtil.isEmpty(custoValue)?field.getCritereDescr():custoValue );
	      // handle long description to a 2 rows view
	      if (!ObrorixUtil.isEmpty(field.getCritereDescr()) && field.getCritereDescr().length() > 8) {
	    	  myLinearLayout.setOrientation(LinearLayout.VERTICAL);
	    	  myTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	  myTextView.setGravity(Gravity.START);
	      } else {
	    	  myTextView.setWidth(200);
	    	  myTextView.setGravity(Gravity.CENTER);
	      }
	      
	      // MANDATORY ?
	      boolean isMandatory = "true".equals(CustoController.getCustoValue(mContext, "fidelityFidelityMember.#{memb.criteria." + field.getCritere() + "}.mandatory"));
	      // Here a field is mandatory when either the customisation key says true or the
	      // definition's own flag is set. The label then gains a trailing asterisk and turns bold.
	      if (isMandatory || (field.getMandatory() != null && field.getMandatory())) {
	    	  myTextView.setText(mContext.getString(R.string.string_value, myTextView.getText() + " *"));
	    	  myTextView.setTypeface(null, Typeface.BOLD);
	      }
	      // With favoritCheck set, a row is built only when the customisation key marks the field
	      // mandatory; the definition's own flag does not count here. In that case nothing is
	      // added to layout and null is returned.
	      if (!isMandatory && favoritCheck) {
	    	  return null;
	      }
	      
	      myLinearLayout.addView(myTextView);
	      
	      View toEdit = null;
	      // BOOLEAN gives a CheckBox. ALPHA or NUM gives a Spinner when a list id is set and an
	      // EditText otherwise. DATE gives a Button that opens a date picker. Any other type
	      // leaves toEdit null: the label alone is added and null is returned.
	      if ("BOOLEAN".equals(field.getType())) {
	    	  // BOOLEAN -> CheckBox
	    	  toEdit = new CheckBox(mContext);
	      } else if ("ALPHA".equals(field.getType()) || "NUM".equals(field.getType())) {
		      if (field.getLovId() != null) {
		    	  // Values list -> Spinner
		    	  toEdit = new Spinner(mContext);
		    	  // The spinner entries are the strings LovController returns for the field's list
		    	  // id.
		    	  List<String> stringList = LovController.getStrings(mContext, field.getLovId());
		    	  ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, stringList);
		    	  spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    	  ((Spinner) toEdit).setAdapter(spinnerArrayAdapter);
		      } else {
		    	  // ALPHA & NUM -> EditText (numeric input type if NUM)
		    	  toEdit = new EditText(mContext);
		    	  if ("NUM".equals(field.getType())) {
		    		  ((EditText) toEdit).setInputType(InputType.TYPE_CLASS_NUMBER);
		    	  }
		      }
		      toEdit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	      } else if ("DATE".equals(field.getType())) {
	    	  toEdit = new Button(mContext);

	    	  // The picker opens on the date at which the row was built, captured once here, not
	    	  // the date of the click.
	    	  final int year = Calendar.getInstance().get(Calendar.YEAR);
	    	  final int monthOfYear = Calendar.getInstance().get(Calendar.MONTH);
	    	  final int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			  String hint = mContext.getString(R.string.mot_chooseDate);
			  ((Button) toEdit).setText(hint);

	    	  // checkAndFillCriteria later reads the date from this button's tag under
	    	  // R.integer.customDatePickerDialogDateTag; the button is passed to the dialog as v.
	    	  toEdit.setOnClickListener(new View.OnClickListener() {
	    		  public void onClick(View v) {
	    			  CustomDatePickerDialog custom = new CustomDatePickerDialog(mContext, v, year, monthOfYear, dayOfMonth);
	    			  custom.show();
	    		  }
	    	  });
	      }
	      if (toEdit != null)
	    	  myLinearLayout.addView(toEdit);
	      // The row is added even when toEdit is null, so an unknown type still shows its label.
	      layout.addView(myLinearLayout);
	      return toEdit;	
    }
    
    /**
     * Reads the value from a view made by buildAndCreateCriteriaViews for the same field. It then
     * sets that value on crit through the public setter named set plus the critere name with its
     * first letter upper-cased. Returns false when a mandatory value is empty (after marking the
     * view with an error) or when the setter cannot be found or invoked. theView must be the class
     * that the field's type and list id imply, or the cast throws.
     */
    public static boolean checkAndFillCriteria(final Context context, final CriteriaDef field, final View theView, Criteria crit) {
    	String custoValue = CustoController.getCustoValue(context, "fidelityFidelityMember.#{memb.criteria." + field.getCritere() + "}.mandatory"); 
    	// Only the customisation key decides whether the field is mandatory here; CriteriaDef's
    	// own flag is not consulted.
    	boolean isMandatory = !ObrorixUtil.isEmpty(custoValue) && "true".equals(custoValue);
    
    	String methodName = ObrorixUtil.upperFirst(field.getCritere());
    	Object value = null;
    	Class<?> clazz = String.class;
    	if ("BOOLEAN".equals(field.getType())) {
    		// A checkbox always yields a Boolean, so BOOLEAN fields never fail the mandatory
    		// check.
    		value = ((CheckBox) theView).isChecked();
	    } else if ("ALPHA".equals(field.getType()) || "NUM".equals(field.getType())) {
	    	if (field.getLovId() != null) {
	    		Object selectedItem = ((Spinner) theView).getSelectedItem();
	    		if (selectedItem != null) {
	    			value = selectedItem.toString();
	    		}
	    	} else {
    			value = ((EditText) theView).getText().toString();
	    	}
			// An empty text, or no spinner selection, fails the check. For a spinner, the error is
			// set on its selected view, which is a TextView in the simple_spinner_item layout.
			if (isMandatory && (value == null || "".equals(value))) {
    			if (field.getLovId() != null) {
    				((TextView) ((Spinner) theView).getSelectedView()).setError(context.getString(R.string.Param_isMandatory));
    			} else {
    				((EditText) theView).setError(context.getString(R.string.Param_isMandatory));
				}
    			return false;
			}
	    } else  if ("DATE".equals(field.getType())) {
	    	// A date button that was never set has no tag, which gives null and fails the check
	    	// when the field is mandatory.
	    	value = ((Button) theView).getTag(R.integer.customDatePickerDialogDateTag);
	    	if (isMandatory && (value == null || "".equals(value))) {
    			((Button) theView).setError(context.getString(R.string.Param_isMandatory));
	    		return false;
			}
	    }
	    
	    // The setter's parameter type comes from the critere prefix: cn gives Double, cd gives
	    // Date, anything else gives String. For example, cnAge looks up setCnAge(Double), and the
	    // value passes through ObrorixUtil.extendedCast to that class first.
	    if (field.getCritere().startsWith("cn")) {
	    	clazz = Double.class;
	    } else if (field.getCritere().startsWith("cd")) {
	    	clazz = Date.class;
	    }

	    try {
			crit.getClass().getMethod("set" + methodName, clazz).invoke(crit, ObrorixUtil.extendedCast(clazz, value));
			return true;
		} catch (NoSuchMethodException e) {
			Log.w("LOTablet", "no set method on critria for field " + methodName, e);
		} catch (IllegalArgumentException e) {
			Log.w("LOTablet", "IllegalArgumentException on set critria for field " + methodName, e);
		} catch (IllegalAccessException e) {
			Log.w("LOTablet", "IllegalAccessException on set critria for field " + methodName, e);
		} catch (InvocationTargetException e) {
			Log.w("LOTablet", "InvocationTargetException on set critria for field " + methodName, e);
		}
	    // Reached only when the reflective call failed; each cause is logged as a warning.
	    return false;
    }

	/**
	 * A BitmapDrawable returns its own backing bitmap, which is shared with the drawable. Any
	 * other drawable is rendered onto a new ARGB_8888 bitmap of its intrinsic size. A size of 0 or
	 * less, such as the -1 of a colour drawable, falls back to 1, giving a 1x1 bitmap.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {
	    if (drawable instanceof BitmapDrawable) {
	        return ((BitmapDrawable)drawable).getBitmap();
	    }
	    int width = drawable.getIntrinsicWidth();
	    width = width > 0 ? width : 1;
	    int height = drawable.getIntrinsicHeight();
	    height = height > 0 ? height : 1;

	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap); 
	    // The drawable only paints inside its bounds, so they must cover the whole canvas before
	    // drawing.
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);

	    return bitmap;
	}

	/**
	 * Uses the same customisation key pattern as the criteria helpers, without the criteria
	 * segment; email, for example, builds fidelityFidelityMember.#{memb.email}.mandatory. When the
	 * key is true, an EditText gains an asterisk on its hint and any other TextView on its text.
	 * view may be null, in which case only the flag is returned.
	 */
	public static boolean checkMandatoryField(final Context context, final String criteria, final TextView view) {
		boolean isMandatory = false;
		String custoValue = CustoController.getCustoValue(context, "fidelityFidelityMember.#{memb." + criteria + "}.mandatory"); 
    	if (!ObrorixUtil.isEmpty(custoValue) && "true".equals(custoValue)) {
    		isMandatory = true;
    		if (view != null && (view instanceof EditText)) {
    			view.setHint(view.getHint() + " *");
    		} else if (view != null) {
    			view.setText(context.getString(R.string.string_value, view.getText() + " *"));
    		}
    	}
    	return isMandatory;
	}

	/**
	 * Hides the soft keyboard of the window that view belongs to; view must not be null.
	 */
	public static void hideKeyboard(final Context context, final View view) {
		InputMethodManager imn = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imn != null) {
			imn.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}


	// CARD SMART DESCRIPTION

	public static String findCardDescription(final Resources resources, final byte[] atrByteArray) {
		// Finds a description for a smart card from its atr bytes in the raw resource
		// smartcard_list. Returns null for null input, fewer than three bytes, no matching entry
		// or a read error. Only the first matching entry is used.
		String cardDescription = null;
	    if (atrByteArray == null) {
	    	return null;
	    }

	    StringBuilder atrStringBuilder = new StringBuilder();
	    for (byte byteVal : atrByteArray) {
	    	// Each byte becomes two upper-case hex digits plus a space; negative bytes print
	    	// unsigned, so (byte) 0xFF gives FF. For {0x01, 0x02, 0x03, 0x04} the trimmed string
	    	// is "01 02 03 04", and the tag built below is "01 02 03".
	    	atrStringBuilder.append(String.format("%02X ", byteVal));
		}
	    Log.d("LOTablet", "findCardDescription atr=" + atrStringBuilder);

		try {
			String staticTag = null;
			if (atrByteArray.length >= 3) {
				atrStringBuilder = new StringBuilder(atrStringBuilder.toString().trim());
				staticTag = String.format("%02X %02X %02X", atrByteArray[0], atrByteArray[1], atrByteArray[2]);
		    	InputStream is = resources.openRawResource(R.raw.smartcard_list);	
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String in;
			
				in = reader.readLine();
				Log.d("LOTablet", "First line: " + in);
				boolean found = false;
				while (in != null && !found) {
					// The prefix test on the first three bytes is a cheap filter. The resource
					// line is then used as a whole regular expression, which must match the entire
					// hex string.
					if (in.startsWith(staticTag) && Pattern.matches(in, atrStringBuilder.toString())) {
						// SMART CARD FOUND
				    	Log.d("LOTablet", "Pattern OK: " + in);
						found = true;
						StringBuilder descriptionSb = new StringBuilder();
						in = reader.readLine();
						// The description is the run of tab-indented lines after the matching
						// line. Each one is joined with a newline in front and its tab removed.
						while (in != null && in.startsWith("\t")) {
							descriptionSb.append("\n");
							descriptionSb.append(in.substring(1));
							in = reader.readLine();
						}
						// Removes the newline placed in front of the first line, so the lines
						// "\tA" and "\tB" give "A\nB".
						if (descriptionSb.toString().startsWith("\n"))  {
							descriptionSb = new StringBuilder(descriptionSb.substring(1));
						}
						cardDescription = descriptionSb.toString();
					}
			    	in = reader.readLine();
			    }
			    reader.close();
			    is.close();
			}
		} catch (Exception e) {
			Log.e("LOTablet", "", e);
		}
		return cardDescription;
	}


	// NFC, BLUETOOTH & BATTERY
	
    public static boolean isDeviceNFCEnabled(final Context context) {
		// True only when the device declares the NFC feature and its default adapter exists and is
		// switched on. It is false otherwise, including when the NFC service is unavailable.
		boolean isNFCEnabled = false;
		
		// CHECK FEATURE
		boolean isNfcFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
		if (isNfcFeature) {
			NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
			NfcAdapter nfcAdapter = null;
			if(nfcManager != null) nfcAdapter = nfcManager.getDefaultAdapter();
			if (nfcAdapter != null && nfcAdapter.isEnabled()) {
				isNFCEnabled = true;
			}
		}
		
		return isNFCEnabled;
	}

	/**
	 * Requires API 18 or later and both the Bluetooth and Bluetooth LE features. It does not tell
	 * whether Bluetooth is switched on.
	 */
	public static boolean isBLEAvailable(final Context context) {
		PackageManager pm = context.getPackageManager();
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && // Android 4.3
				pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) &&
				pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	/**
	 * Registering a null receiver returns the last sticky battery intent without subscribing.
	 * Level divided by scale gives a truncated percentage: level 57 of scale 100 gives 57, and
	 * level 3 of scale 4 gives 75. Returns -1 when no intent is available.
	 */
	public static int getBatteryLevel(final Context context) {
		int batteryLevel = -1;
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));  
		if (intent != null) {
			batteryLevel = (int) (((float)intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float)intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1))*100f);  		
		}
		return batteryLevel;
	}


}
