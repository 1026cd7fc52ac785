package com.obrorix.loyaltyoperator.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obrorix.loyaltyoperator.ImportMember;
import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.adapter.MembersAdapter;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.listener.GetCountMembersListener;
import com.obrorix.loyaltyoperator.listener.GetFidelityMemberListener;
import com.obrorix.loyaltyoperator.listener.GetLimitedMembersListener;
import com.obrorix.loyaltyoperator.listener.MembersScrollListener;
import com.obrorix.loyaltyoperator.thread.GetAssocMemberByCardnumber;
import com.obrorix.loyaltyoperator.thread.GetCountMembers;
import com.obrorix.loyaltyoperator.thread.GetLimitedMembers;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ce fragment implémente la liste des membres d'un groupe. Il récupère une page
 * de membres, puis obtient le compte pour permettre de scroller vers les
 * membres suivants. La liste est créée une seule fois au chargement de
 * l'activité. Ensuite, les méthodes reload permettent de recharger des membres
 * avec des filtres différents.
 */
public class MembersFragment extends ListFragment implements
		GetLimitedMembersListener, GetCountMembersListener,
		GetFidelityMemberListener, SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = "MembersFragment";
	// La liste des membres actuellement affichée
	private List<FidelityMember> listeMembres;
	// Le nombre total de membres disponibles (avec les filtres actuels)
	private int totalMembers = 0;
	// Le widget permettant d'afficher les membres dans une liste
	private ArrayAdapter<FidelityMember> membAdapter;
	// Le panneau à afficher si aucun membre ne correspond aux filtres
	private TextView emptyView;
	// Le panneau de bas de page affichant qu'il y a d'autres membres à charger
	private RelativeLayout footer;
	// Le widget permettant de déclencher le chargement des membres par glissement
	private SwipeRefreshLayout swipeLayout;
	// Indique que la liste provient d'une recherche
	private boolean fromSearch;
	private boolean fromAdvancedSearch;
	// Le groupe connecté, servant à construire les filtres
	private Group g;
	// L'activité dans laquelle le fragment est intégré
	private Activity mActivity;
	// Les filtres de recherches applicables
	private Criteria[] crit;

	public RelativeLayout getFooter() {
		return footer;
	}

	public List<FidelityMember> getListeMembres() {
		return listeMembres;
	}

	public int getTotalMembers() {
		return totalMembers;
	}

	public Criteria[] getCrit() {
		return crit;
	}

	/**
	 * Cette méthode vise à recharger l'ensemble des membres
	 */
	public void reload() {
		// On s'assure que l'activité a bien été créée
		if (mActivity == null) {
			return;
		}
		// Each call appends one group filter to the current filters, so crit grows by one per
		// reload. For example, a single name filter becomes two criteria.
		g = LoUtil.getConnectedGroup(mActivity);
		if (crit == null) {
			this.crit = new Criteria[] {};
		}
		int oldlengthC = crit.length;
		crit = Arrays.copyOf(crit, oldlengthC + 1);
		// Search results span the global group. Otherwise the list is restricted to the connected
		// group's own id.
		if (fromSearch) {
			crit[oldlengthC] = new Criteria("globalGroup.id", g.getGlobalGroup().toString());
		} else {
			crit[oldlengthC] = new Criteria("group.id", g.getId().toString());
		}
		reloadWithCrits(crit);
	}

	@Override
	public void onResume() {
		super.onResume();
		// IS_DIRTY is static and shared. It is cleared before reloading so a single change
		// triggers one reload.
		if (ShowMember.IS_DIRTY) {
			ShowMember.IS_DIRTY = false;
			reload();
		}
	}

	/**
	 * Permet de forcer le rechargement de la liste des membres avec de
	 * nouveaux filtres.
	 *
	 * @param crit Les filtres à appliquer
	 */
	private void reloadWithCrits(Criteria... crit) {
		this.crit = crit;
		// On cache le message d'absence de membre pendant le chargement
		emptyView.setVisibility(View.GONE);
		// Affiche l'indicateur de chargement
		swipeLayout.post(() -> swipeLayout.setRefreshing(true));
		Log.d("LOTablet", "reload with " + crit.length + " crits");

		GetLimitedMembers clm = new GetLimitedMembers(mActivity, this);
		clm.execute(crit);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		// onCreateView reloads below anyway, so a pending dirty flag would only cause a second
		// reload in onResume.
		ShowMember.IS_DIRTY = false;
		String filterName = null;
		crit = null;
		if (getArguments() != null)
			filterName = getArguments().getString("filterName");
		if (getArguments() != null) {
			crit = (Criteria[]) getArguments().getSerializable("crit");
		}
		if (getArguments() != null)
			fromSearch = getArguments().getBoolean("fromSearch", false);
		if (getArguments() != null)
			fromAdvancedSearch = getArguments().getBoolean("fromAdvancedSearch", false);
		// A filterName overrides any "crit" argument. It becomes one OR of prefix matches on name,
		// first name, email and card number.
		if (filterName != null) {
			crit = new Criteria[] {
					new Criteria(
							Criteria.OP_OR,
							new Criteria("name", filterName,
									Criteria.OP_STARTS_WITH),
							new Criteria("firstname", filterName,
									Criteria.OP_STARTS_WITH),
							new Criteria("email", filterName,
									Criteria.OP_STARTS_WITH),
							new Criteria("cardnumber", filterName,
									Criteria.OP_STARTS_WITH)) };
		}
		// With no arguments, the filters start empty and reload adds only the group filter.
		if (crit == null) {
			crit = new Criteria[] {};
		}

		View view = inflater.inflate(R.layout.refresh_list, null);

		swipeLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);

		emptyView = (TextView) view.findViewById(R.id.tvListEmpty);
		// On cache le message d'absence de membre au chargement
		emptyView.setVisibility(View.GONE);
		// reload needs swipeLayout and emptyView, so both are set up first.
		reload();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setDividerHeight(getResources().getInteger(R.integer.members_divider_height));
		getListView().setSelector(R.drawable.menu_selector);
		getListView().setDrawSelectorOnTop(true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		int pos = position;
		// The position shifts by one when any filter other than a group id is present, because a
		// header row may be shown then. Advanced search skips this shift.
		if (!fromAdvancedSearch) {
			if (crit != null && crit.length > 0) {
				// Décalage d'une ligne dû à l'en-tête affiché pour les filtres
				for (Criteria c : crit) {
					if (!"globalGroup.id".equals(c.getKey())
							&& !"group.id".equals(c.getKey())) {
						pos = position - 1;
					}
				}
			}
		}
		// A negative position is the header row itself and opens nothing.
		if (pos >= 0) {
			openMember(membAdapter.getItem(pos));
		}
	}

	private void openMember(FidelityMember fidelityMember) {
		Intent intent = new Intent(
				mActivity.getApplicationContext(), ShowMember.class);
		intent.putExtra("member", fidelityMember);
		// NEW_TASK is set because the activity starts from the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(intent);

		mActivity.overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	@Override
	public void processLimitedMembers(List<FidelityMember> membres) {
		listeMembres = membres;
		// A null result is treated as an empty list.
		if (listeMembres == null) {
			this.listeMembres = new ArrayList<>();
		}
		membAdapter = new MembersAdapter(mActivity, listeMembres);
		// Si on a effectué une recherche et qu'au final une seule valeur est
		// trouvée, on charge automatiquement sa fiche.
		if (fromSearch && listeMembres.size() == 1) {
			openMember(listeMembres.get(0));
		} else {
			// When nothing is found and group.importAsso is on, the member is looked up in the
			// association group by card number, uid or uuid.
			if (listeMembres.isEmpty()
					&& CompParamController.isParamTrue(
					mActivity,
					g.getId(),
					"SYS", "group.importAsso")
					&& g.getAssociationGroup() != null) {
				List<Criteria> critList = new ArrayList<>();
				critList.add(new Criteria("group.id", g
						.getAssociationGroup().toString()));
				List<Criteria> critNoOr = new ArrayList<>();
				// OR filters are flattened so that a card number inside the name search still
				// counts as an identifier.
				for (Criteria item : crit) {
					if (Criteria.OP_OR.equals(item.getOp())) {
						if (item.getValue() instanceof Criteria[]) {
							critNoOr
									.addAll(Arrays
											.asList((Criteria[]) item
													.getValue()));
						} else {
							critNoOr.add(item);
						}
					} else {
						critNoOr.add(item);
					}
				}
				for (Criteria item : critNoOr) {
					if ("cardnumber".equals(item.getKey())|| "uid".equals(item.getKey())|| "uuid".equals(item.getKey())) {
						critList.add(item);
					}
				}
				// critList always holds the group filter. A size above 1 means at least one
				// identifier was found. The count is then skipped, and processGetFidelityMember
				// decides what happens next.
				if (critList.size() > 1) {
					GetAssocMemberByCardnumber gam = new GetAssocMemberByCardnumber(
							mActivity, this);
					gam.execute(critList.toArray(new Criteria[critList.size()]));
					return;
				}
			}
			GetCountMembers gcm = new GetCountMembers(mActivity, this);
			gcm.execute(crit);
		}
	}

	@Override
	public void processGetFidelityMember(FidelityMember member) {
		if (member != null) {
			Intent intent = new Intent(
					mActivity, ImportMember.class);
			intent.putExtra("member", member);
			intent.putExtra("uid", member.getUid());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);

			mActivity.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else {
			// No associated member found, so the list is finished as an empty result.
			processCountMembers(0);
		}
	}

	@Override
	public void processError(ObrorixUnexpectedException e) {
		// Stops the loading indicator so a failed request does not leave it spinning.
		if (swipeLayout != null && swipeLayout.isRefreshing()) {
			swipeLayout.setRefreshing(false);
		}
		DisplayErrorsKt.display(e, mActivity);
	}

	@Override
	public void onRefresh() {
		reloadWithCrits(crit);
	}

	@Override
	public void processCountMembers(Integer count) {
		// Until a page of members has loaded there is no adapter, and the count is ignored.
		if (membAdapter != null) {
			totalMembers = count;
			try {
				LayoutInflater mInflater = (LayoutInflater) mActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (mInflater == null) {
					return;
				}
				View view = mInflater.inflate(R.layout.members_footer,
						null);
				footer = view.findViewById(R.id.layout_footer);
				// The footer is added only once, even though a new one is inflated on each call.
				if (getListView().getFooterViewsCount() < 1) {
					getListView().addFooterView(footer);
				}
				getListView().setFooterDividersEnabled(false);
				getFooter().setVisibility(View.GONE);
				if (crit != null) {
					view = mInflater.inflate(
							R.layout.members_header, null);
					RelativeLayout headerView = view.findViewById(R.id.layout_header);
					TextView txtNameHeader = view
							.findViewById(R.id.txtNameHeader);
					StringBuilder nameHeader = new StringBuilder();
					for (Criteria item : crit) {
						// The name-search OR group shows the first sub-filter's value in quotes.
						// Other filters appear as label=value only when a "mot.<key>" string
						// resource exists. For example, name "Dup" gives ` "Dup" /`.
						if (item.getKey() == null
								&& Criteria.OP_OR.equals(item.getOp())
								&& item.getValue() instanceof Criteria[]) {
							if (((Criteria[]) item.getValue()).length > 0) {
								String value = ((Criteria[]) item
										.getValue())[0].getValue()
										.toString();
								nameHeader.append(" \"");
								nameHeader.append(value);
								nameHeader.append("\" /");
							}
						} else if (!ObrorixUtil.isEmpty(item.getValue().toString())) {
							int id = getResources().getIdentifier(
									"mot." + item.getKey(), "string", mActivity.getApplicationInfo().packageName);
							if (id > 0) {
								nameHeader.append(" ");
								nameHeader.append(getResources()
										.getString(id));
								nameHeader.append("=");
								nameHeader.append(item.getValue());
								nameHeader.append(" /");
							}
						}
					}
					// The trailing slash is dropped, so ` "Dup" /` becomes ` "Dup" `. The header
					// is added at most once.
					if (!ObrorixUtil.isEmpty(nameHeader.toString())) { // On supprime le dernier
						// slash
						txtNameHeader.setText(nameHeader
								.substring(
										0,
										nameHeader.length() > 0 ? nameHeader
												.length() - 1
												: nameHeader
												.length()));
						TextView txtNbHeader = (TextView) view
								.findViewById(R.id.txtNameNumber);
						txtNbHeader.setText(getResources().getString(
								R.string.mobile_numberOfResults, totalMembers));
						if (getListView().getHeaderViewsCount() == 0) {
							getListView().addHeaderView(headerView);
						}
					}
				}
				// Header and footer are added before setListAdapter; before API 19 a ListView
				// rejects addHeaderView once it has an adapter.
				setListAdapter(membAdapter);
				getListView().setOnScrollListener(new MembersScrollListener(this));
				swipeLayout.setRefreshing(false);
				// The empty message appears only when the total count is zero.
				if (totalMembers == 0) {
					emptyView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				Log.e("LOTablet", "ERROR : " + e.getMessage());

			}
		}
	}
}
