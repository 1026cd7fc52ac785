/*
 * Edits a member's extra criteria through form fields built at runtime. Field definitions for
 * group "g" are loaded and sorted by their number. LoUtil creates a view for each one, and the
 * view is prefilled by calling the matching getter on the member's Criteria by reflection.
 * mapCriteria links each definition to its view. On OK, fillCriteria writes each value back
 * through a setter found by reflection and stops at the first mandatory gap or reflection failure.
 * If it succeeds and the network is up, the criteria go on the member and the ShowMember host
 * saves it.
 */
package com.obrorix.loyaltyoperator.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.Criteria;
import com.obrorix.smartLib.bean.CriteriaDef;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.CriteriaDefController;
import com.obrorix.smartLib.controller.CustoController;
import com.obrorix.smartLib.controller.LovController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OthersFragment extends DialogFragment {

	// parametres de la fenetre
	private Criteria c;
	private FidelityMember fm;
	/**
	 * HashMap iteration ignores the sorted order, so fillCriteria checks fields in no set order
	 * and reports whichever failing field it meets first.
	 */
	private Map<CriteriaDef, View> mapCriteria = new HashMap<>();
	private ShowMember parent;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		parent = (ShowMember) getActivity();
		
		Bundle args = getArguments();
		fm = (FidelityMember) args.getSerializable("fm");
		// Without a member, c stays null, so getFieldValue returns null and every field starts
		// blank.
		if (fm != null) {
			c = fm.getCriteria();
		}
		Group g = (Group) args.getSerializable("g");

		View textEntryView = View.inflate(getActivity(), R.layout.dialog_others, null);
        final LinearLayout mainLayout = (LinearLayout)textEntryView.findViewById(R.id.mainLayout);

		List<CriteriaDef> list = CriteriaDefController.loadCriteriaDef(parent, g);
		if (list != null) {
			Collections.sort(list, new Comparator<CriteriaDef>() {
                public int compare(CriteriaDef c1, CriteriaDef c2) {
                    // The result is ascending by number, so a definition numbered 3 comes before
                    // one numbered 7.
                    return c1.getNumeroCrit().intValue() - c2.getNumeroCrit().intValue();
                }
            });

	        // Dessin des champs dynamiques
			for (CriteriaDef cd : list) {
				View view = LoUtil.buildAndCreateCriteriaViews(getActivity(), mainLayout, cd, false);
				if ("BOOLEAN".equals(cd.getType())) {
					Boolean value = getFieldValue(cd.getCritere(), Boolean.class);
					((CheckBox)view).setChecked(value != null && value);
				} else if ("ALPHA".equals(cd.getType()) || "NUM".equals(cd.getType())) {
					String val = getFieldValue(cd.getCritere(), String.class);
					if (cd.getLovId() != null) {
						List<String> values = LovController.getStrings(getActivity(), cd.getLovId());
						// The first entry is the fallback when the value is null or not in the
						// list. For values [A, B, C] and "B", the selection is 1.
						int sel = 0;
						for (String s : values) {
							if (s.equals(val)) {
								sel = values.indexOf(s);
								break;
							}
						}
						((Spinner)view).setSelection(sel);
					} else {
						((EditText)view).setText(val != null ? val : "");
					}
				} else if ("DATE".equals(cd.getType())) {
					String s = getFieldValue(cd.getCritere(), String.class);
					// A stored value with no hyphen counts as no date, and the button shows the
					// placeholder.
					if (s != null && !s.contains("-")) {
						s = null;
					}
					Calendar currentDate = Calendar.getInstance();
					String strDate = s;
					if (!ObrorixUtil.isEmpty(strDate)) {
						// The full date-time format is tried before the date-only one, and a
						// parsed date is redisplayed in the device's date format.
						Date date = ObrorixUtil.formatDateYMDHMS(strDate);
						if (date == null) {
							date = ObrorixUtil.formatDateYMD(strDate);
						}
						// Text that neither format reads is shown and kept as it is.
						if (date != null) {
							currentDate.setTime(date);
							strDate = DateFormat.getDateFormat(getActivity()).format(currentDate.getTime());
						}
					}
					if (ObrorixUtil.isEmpty(strDate)) {
						strDate = getString(R.string.mot_chooseDate);
					}
					((Button)view).setText(strDate);
				}
				
				// A null view is never mapped, so fillCriteria neither validates nor writes that
				// definition.
				if (view != null) {
					mapCriteria.put(cd, view);
				}
			}
		}

		String option = getString(R.string.Filter_criteria);

		final AlertDialog d = new AlertDialog.Builder(getActivity())
		.setTitle(option)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .setView(textEntryView)
        .create();
		
        d.setOnShowListener(new DialogInterface.OnShowListener() {

		    @Override
		    public void onShow(DialogInterface dialog) {
		    	d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

		                @Override
		                public void onClick(View view) {
		                	// On failure, the fields handled before the failing one have already
		                	// been written into c.
		                	boolean ok = fillCriteria();
		                	if (!ok) {
		                		return;
		                	}
		    				// With no network, the edited criteria are not set on the member, and
		    				// the dialog still closes.
		    				if (NetworkUtil.isNetworkAvailable(parent)) {
		    					fm.setCriteria(c);
		    					parent.setMember(fm);
		    					parent.updateMember();
		    				} else {
		    					LoUtil.showErrorToast(parent, getString(R.string.mobile_errorConnection));
		    				}
		                	d.dismiss();
		                }
		            });

		    	d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

		                @Override
		                public void onClick(View view) {
		                	d.dismiss();
		                }
		            });
		    }
		});
        
        return d;
    }

	@SuppressWarnings("unchecked")
	private <T> T getFieldValue(String field, Class<T> c) {
		// No criteria object means there is nothing to read, so the field shows empty.
		if (this.c == null) {
			return null;
		}
		
		String fieldName = ObrorixUtil.upperFirst(field);
		T res = null;
		try {
			// The getter name is "get" plus upperFirst of the field. Reflection errors are logged
			// and give null, but a ClassCastException from Class.cast is not caught.
			Method m = this.c.getClass().getMethod("get" + fieldName);
			res = c.cast(ObrorixUtil.extendedCast(c, m.invoke(this.c)));
		} catch (NoSuchMethodException e) {
			Log.w("LOTablet", "no method on critria for field " + fieldName, e);
		} catch (IllegalArgumentException e) {
			Log.w("LOTablet", "IllegalArgumentException on critria for field " + fieldName, e);
		} catch (IllegalAccessException e) {
			Log.w("LOTablet", "IllegalAccessException on critria for field " + fieldName, e);
		} catch (InvocationTargetException e) {
			Log.w("LOTablet", "InvocationTargetException on critria for field " + fieldName, e);
		}
		return res;
	}
	
	private boolean fillCriteria() {
		if (this.c == null) {
			// A member with no criteria gets a new object here, which is later set on it on
			// success.
			this.c = new Criteria();
		}
		for (CriteriaDef cd : mapCriteria.keySet()) {
			View view = mapCriteria.get(cd);
			
			// A field counts as mandatory only when its customization value is exactly "true".
			String attr = "fidelityFidelityMember.#{memb.criteria." + cd.getCritere() + "}.mandatory";
			String mandatory = CustoController.getCustoValue(getActivity(), attr);
			boolean isMandatory = !ObrorixUtil.isEmpty(mandatory) && "true".equals(mandatory);
			String fieldName =  ObrorixUtil.upperFirst(cd.getCritere());
			Object value = null;
			if ("BOOLEAN".equals(cd.getType())) {
				CheckBox check = (CheckBox) view;
				// Checkboxes always give true or false and are never checked as mandatory.
				value = check.isChecked();
			} else if ("ALPHA".equals(cd.getType()) || "NUM".equals(cd.getType())) {
				if (cd.getLovId() != null) {
					Spinner spinner = (Spinner) view;
					Object o = spinner.getSelectedItem();
					if (o != null) {
						value = o.toString();
					}
				} else {
					EditText edit = (EditText) view;
					value = edit.getText().toString();
				}

				// A spinner counts as empty when nothing is selected, and an edit box counts as
				// empty for empty text; spaces are not trimmed.
				if (isMandatory && (value == null || "".equals(value))) {
					if (cd.getLovId() != null && view instanceof Spinner) {
						TextView tv = (TextView) ((Spinner)view).getSelectedView();
						tv.setError(getString(R.string.Param_isMandatory));
						// The red background marks the spinner itself, while the error icon goes
						// on its selected text view.
						view.setBackgroundColor(Color.RED);
					} else if (view instanceof EditText) {
						((EditText)view).setError(getString(R.string.Param_isMandatory));
					}
					return false;
				}
			} else if ("DATE".equals(cd.getType())) {
				Button btnSelectdate = (Button) view;
				// The button shows either a formatted date or the placeholder, and the placeholder
				// is turned into "" so a mandatory date fails.
				value = btnSelectdate.getText();
				// The placeholder text means no date was chosen
				if (value != null && getString(R.string.mot_chooseDate).equals(value.toString())) {
					value = "";
				}
				
				if (isMandatory && (value == null || "".equals(value))) {
					btnSelectdate.setError(getString(R.string.Param_isMandatory));
					return false;
				}

			}
			// The setter's parameter type comes from the criterion name, so "cn2" looks up
			// setCn2(Double) and any other name takes a String.
			Class<?> c = String.class;
			if (cd.getCritere().startsWith("cn")) {
				c = Double.class;
			}
			try {
				// A missing or failing setter stops the whole save by returning false.
				Method m = this.c.getClass().getMethod("set" + fieldName, c);
				m.invoke(this.c, ObrorixUtil.extendedCast(c, value));
			} catch (NoSuchMethodException e) {
				Log.w("LOTablet", "no set method on critria for field " + fieldName, e);
				return false;
			} catch (IllegalArgumentException e) {
				Log.w("LOTablet", "IllegalArgumentException on set critria for field " + fieldName, e);
				return false;
			} catch (IllegalAccessException e) {
				Log.w("LOTablet", "IllegalAccessException on set critria for field " + fieldName, e);
				return false;
			} catch (InvocationTargetException e) {
				Log.w("LOTablet", "InvocationTargetException on set critria for field " + fieldName, e);
				return false;
			}
		}
		// This is reached only when every mapped field passed validation and was written.
		return true; 
	}
}
