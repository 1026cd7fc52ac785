package com.obrorix.loyaltyoperator.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.controller.CompParamManager;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.controller.CustoController;
import com.obrorix.smartLib.util.ObrorixUtil;

/**
 * Fragment de gestion des crédits
 */
public class CreditFragment extends Fragment implements
		ShowMember.FragmentInteraction {
	// Les boutons de la vue
	private Button btnAddCredit;
	private Button btnRemoveCredit;

	private Activity mActivity;

	// Le crédit
	private TextView textView;

	private TextView titleCredits;

	// Le fidélity membre
	private FidelityMember fm;
	private ShowMember parent;

	// La valeur à déduire ou à ajouter au crédit
	private EditText editCredit;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.credit_fragment, container, false);

		mActivity = getActivity();
		// On récupère toutes les données dont on à besoin
		fm = (FidelityMember) getArguments().getSerializable("fm");
		parent = (ShowMember) getActivity();

		textView = (TextView) view.findViewById(R.id.tvCredit);
		// Concatenating with "" passes a String, so setText always takes the text overload.
		textView.setText(fm.getNbCredit() + "");

		titleCredits = (TextView) view.findViewById(R.id.titleCredits);


		editCredit = (EditText) view.findViewById(R.id.editCredit);

		btnRemoveCredit = (Button) view.findViewById(R.id.btnRemoveCredit);

		btnAddCredit = (Button) view.findViewById(R.id.btnAddCredit);

		final CompParamManager manager = new CompParamManager(requireContext());
		final CompParamManager.ManageDisplay display = manager.manageCredit(fm, null);

		// The "mode" preference defaults to "PRESENTATION", so an unset mode counts as preview and
		// hides every editing control below.
		boolean isPreView = "PRESENTATION".equals(ObrorixUtil.getPreferences(mActivity, "mode", "PRESENTATION"));
		visibleGone(btnRemoveCredit, display.getRetrait() && !isPreView);
		visibleGone(btnAddCredit, display.getAjout() && !isPreView);
		// The input field is shown when either action is allowed, and hidden when neither is or in
		// preview.
		visibleGone(editCredit, (display.getAjout() || display.getRetrait()) && !isPreView);

		// When no custom "mot.credit" value exists, the title keeps the text from the layout.
		titleCredits.setText(CustoController.getCustoValue(mActivity,
				"mot.credit", titleCredits.getText().toString()));

		return view;
	}

	/**
	 * Recharge les données du membre à afficher.
	 *
	 * @param fm Le membre à afficher
	 */
	public void reload(FidelityMember fm) {
		this.fm = fm;
		// On met à jour le crédit du membre, une fois la vue créée
		if (textView != null) {
			textView.setText(fm.getNbCredit() + "");
		}
	}

	/**
	 * Affiche une erreur si la saisie de la valeur d'un crédit est invalide.
	 */
	public void showValueError() {
		editCredit.setError(getString(R.string.error_input_value));
	}

	/**
	 * Pour récupérer la valeur saisie de l'utilisateur à ajouter ou à retirer.
	 *
	 * @return La valeur du crédit à ajouter ou à retirer
	 */
	@Override
	public Double getValue() {
		// Clears any earlier error before the new input is read.
		editCredit.setError(null);
		String str = editCredit.getText().toString();
		if (!ObrorixUtil.isEmpty(str)) {
			// Non-numeric text makes Double.valueOf throw NumberFormatException, and the caller
			// gets that exception. Empty input returns null instead.
			return Double.valueOf(str);
		} else {
			return null;
		}
	}

	/**
	 * Met à jour la vue qui affiche les données du membre.
	 */
	@Override
	public void updateMember(FidelityMember fm) {
		// The field exists only once onCreateView has run.
		if (editCredit != null) {
			editCredit.setText("");
		}
		reload(fm);
	}

	private void visibleGone(View view, boolean condition) {
		if (condition) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}
}
