package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.core.ObrorixProcessException;
import com.obrorix.loyaltyoperator.listener.MakeCheckinMemberListener;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityCard;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.AdEventController;
import com.obrorix.smartLib.controller.AlphaMemberController;
import com.obrorix.smartLib.controller.BadgeageController;
import com.obrorix.smartLib.controller.CustoController;
import com.obrorix.smartLib.controller.FidelityCardController;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.controller.UserController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.BasicAuth;
import com.obrorix.smartLib.util.CardUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a check-in from a badge read in the background. The result always starts with an int status
 * code for the listener. Index 1 holds the member when there is one, and index 2 holds an extra
 * such as an API return or an error message.
 */
public class MakeCheckinMember extends AsyncTask<String, Void, Object[]> {

	/**
	 * Set when the badge call already returned the member. addCheckinEvents then posts no check-in
	 * event and returns fakeApiReturn in its place.
	 */
	private boolean checkinMemberDone = false;
	/**
	 * Set when the member came from the association group lookup. addCheckinEvents then skips the
	 * second check-in on the association member.
	 */
	private boolean checkinAssocDone = false;
	/**
	 * Built only from an "outor" object in the badge response. It stays null otherwise, so index 2
	 * of the result can be null.
	 */
	private ObrorixApiReturn fakeApiReturn;
	private final WeakReference<Context> contextReference;
	private final MakeCheckinMemberListener mListener;
	static private final String TAG = "MakeCheckinMember";

	public MakeCheckinMember(Context context, MakeCheckinMemberListener listener) {
		contextReference = new WeakReference<>(context);
		mListener = listener;
	}

	@Override
	protected Object[] doInBackground(String... parameters) {
		// Expected order is uid, chip type, system type, card number, fallback value. Fewer
		// than five parameters throws.
		String uid = parameters[0];
		String chipType = parameters[1];
		String systemType = parameters[2];
		String cardNumber = parameters[3];
		//sometimes "rfid" can be null and the data are on cardnumber parameter
		String cardnumberOrRfid = parameters[4];


		Group connectedGroup = LoUtil.getConnectedGroup(contextReference.get());
		User connectedUser = LoUtil.getConnectedUser(contextReference.get());

		// uid vide : on prend la valeur du paramètre de secours
		if (ObrorixUtil.isEmpty(uid)) {
			if (!ObrorixUtil.isEmpty(cardnumberOrRfid)) {
				uid = cardnumberOrRfid;

			}
		}

		BasicAuth basicAuth = new BasicAuth(ObrorixUtil.getPreferences(contextReference.get(), "apikey"),
				connectedUser.getLogin(), connectedUser.getPassword());

		//on recherche le membre via le FECA
		FidelityMember fidelityMember = null;
		try {
			// The varargs order must stay uid, cardNumber, systemType, chipType, because
			// getMemberFromBadgage passes them by position into BadgeageController.Params.
			fidelityMember = getMemberFromBadgage(
					basicAuth,
					ObrorixUtil.loadUrlWithPref(contextReference.get(), "https://loyalty.example/apiv1/badgage.do"),
					connectedGroup, uid, cardNumber, systemType, chipType);

		} catch (IOException | JSONException | ObrorixProcessException | ObrorixUnexpectedException e) {
			//en cas d'exception interne
			e.printStackTrace();
			// Any badge failure ends the task here and no local lookup is tried. The codes are -44
			// for these exceptions, -2 for wrong basic auth and -10 for an unknown card.
			return new Object[]{ObrorixConstants.WHAT_ERROR, e.getMessage()};
		}
		//cas de l'authentification basic incorrecte
		catch (WrongBasicAuthException e) {
			e.printStackTrace();
			return new Object[]{ObrorixConstants.WHAT_MSG_ERROR_WRONG_BASIC_AUTH, e.getMessage()};
		}
		catch (UnknownCardException e) {
			e.printStackTrace();
			return new Object[]{ObrorixConstants.WHAT_MSG_ERROR_CARD_UNKNOW, e.getMessage()};
		}

		AlphaMember pam = null;
		try {
			//si on n'a pas de résultat on cherche dans la table des communs
			if (fidelityMember == null) {

				try {
					Group g = new Group();
					g.setId(connectedGroup.getAssociationGroup());
					// loadFromUid filters on the global group: the association's members are in the connected group's network
					g.setGlobalGroup(connectedGroup.getGlobalGroup());

					List<FidelityMember> lfm;
					if (uid != null) {
						lfm = FidelityMemberController.loadFromUid(contextReference.get(), uid, g, false);
						// Only a single uid match is accepted. Several matches are treated like no
						// match.
						if (!ObrorixUtil.isEmpty(lfm) && lfm.size() == 1) {
							//on récupère l'index que l'on recherchera dans la requête suivante
							fidelityMember = lfm.get(0);
						}
					} else if (cardNumber != null){
						fidelityMember = FidelityMemberController.find(contextReference.get(), cardNumber);
					}
				} catch (ObrorixUnexpectedException e) {
					return new Object[]{-2, e.getMessage()};
				}

				if (fidelityMember != null) {
					checkinAssocDone = true;
					if (fidelityMember.getIdAlpha() != null) {
						pam = AlphaMemberController.get(contextReference.get(), fidelityMember.getIdAlpha());

						//on met à jour le membre trouvé avec le uid
						if (pam != null) {
							pam.setUid(uid);
							pam.setCardnumber(fidelityMember.getCardnumber());

							//on regarde si on ne connait pas déjà le membre
							FidelityMember fidPam = FidelityMemberController.getMemberFromAlpha(contextReference.get(), pam.getId(), connectedGroup);
							if (fidPam != null) {
								fidelityMember = fidPam;
							} else {
								fidelityMember = FidelityMemberController.newInstanceFromMember(fidelityMember, connectedGroup);
								uid = fidelityMember.getUid();
							}

						} else {
							fidelityMember = FidelityMemberController.newInstanceFromMember(fidelityMember, connectedGroup);
						}
					} else {
						fidelityMember = FidelityMemberController.newInstanceFromMember(fidelityMember, connectedGroup);
					}
				} else {
					// Looks the card up by rfid when uid is known, otherwise by card number.
					// Exactly one card supplies uid from its rfid, so a card-number-only read can
					// end up with a uid here.
					List<FidelityCard> listCard;
					if (uid != null) {
						listCard = FidelityCardController.INSTANCE.get(contextReference.get(), connectedGroup, "rfid", uid);
					} else {
						listCard = FidelityCardController.INSTANCE.get(contextReference.get(), connectedGroup, "cardnumber", cardNumber);
					}
					if (listCard != null && listCard.size() == 1) {
						FidelityCard fidelityCard = listCard.get(0);
						uid = fidelityCard.getRfid();
					} else {
						// Gestion des cartes ouvertes. Si ce paramètre est à TRUE, alors quelle que soit
						//  la carte, on authorise.
						String manageCardOpen = CompParamController.getParamValue(contextReference.get(), connectedGroup.getId(), "SYS", "MANAGE_CARD_OPEN");
						if (!CardUtil.checkCardValidity(uid, systemType, manageCardOpen)) {
							//sert à différencier les cas d'erreur
							return new Object[]{ObrorixConstants.WHAT_MSG_ERROR_CARD_UNKNOW};
						}
					}

					// A uid or card number that belongs to a user account is refused with -12.
					if (uid != null) {
						if (UserController.get(contextReference.get(), "uid", uid) != null) {
							return new Object[]{ObrorixConstants.WHAT_MSG_ERROR_USER_CARD};
						}
					} else {
						if (UserController.get(contextReference.get(), "cardNumber", cardNumber) != null) {
							return new Object[]{ObrorixConstants.WHAT_MSG_ERROR_USER_CARD};
						}
					}
				}
			} else {
				checkinMemberDone = true;
			}

			// Creation is only considered when uid is longer than 4 characters, so "1234" is not
			// enough.
			boolean ajoutMembre = (uid != null) && (uid.length() > 4);

			Object[] returnTab;

			if (fidelityMember != null && fidelityMember.getId() != null) {
				// Reloaded by id to read the current state. Actif "0" returns code 0 with the
				// member and posts no check-in.
				FidelityMember ft = FidelityMemberController.get(contextReference.get(), fidelityMember.getId());
				if (ft != null) {
					//membre inactif : pas de checkin
					if ("0".equals(ft.getActif())) {
						returnTab = new Object[]{ObrorixConstants.WHAT_MSG_OK, ft};
					} else {
						returnTab = addCheckinEvents(connectedUser, connectedGroup, ft);
					}
				} else {
					return new Object[]{ObrorixConstants.WHAT_MSG_ERROR};
				}
			} else if (ajoutMembre) {
				// 13 means a found member can prefill the new one, and 11 means nothing was found.
				int typeAjout;

				if (pam != null) {
					typeAjout = ObrorixConstants.WHAT_MSG_IMPORT_CLIENT;
					returnTab = new Object[]{typeAjout, pam};
				} else if (fidelityMember == null) {
					typeAjout = ObrorixConstants.WHAT_MSG_NEW_CLIENT;
					returnTab = new Object[]{typeAjout};
				} else {
					typeAjout = ObrorixConstants.WHAT_MSG_IMPORT_CLIENT;
					returnTab = new Object[]{typeAjout, fidelityMember};
				}

				String addMember = CustoController.getCustoValue(contextReference.get(), "menu_card.addMember", null);

				//on ne doit pas créer un membre si c'est la valeur vide à cette custo
				if ("".equals(addMember)
						|| CompParamController.isEditable(contextReference.get(), connectedGroup.getId(), "CREDENTIAL", "Fidelity.newMember")) {
					// Stops before any creation, whatever typeAjout is.
					return new Object[]{-13};
				}

				//s'il n'y a pas de numéro de membre ni de compte, et qu'un paramètre est coché à oui alors on crée un client en 'quick subscribe'
				if (typeAjout == ObrorixConstants.WHAT_MSG_IMPORT_CLIENT && (CompParamController.isParamTrue(contextReference.get(), connectedGroup.getId(), "SYS", "Fidelity.autoquicksubscribe")
						|| CompParamController.isParamTrue(contextReference.get(), connectedGroup.getGlobalGroup(), "SYS", "Fidelity.autoquicksubscribe"))) {

					// Built from the alpha member when there is one, otherwise from the
					// association member. On "OK" the returned id is used to reload the member and
					// check it in.
					FidelityMember newMember = FidelityMemberController.newInstanceFromMember(pam != null ? pam : fidelityMember, connectedGroup);
					ObrorixApiReturn result = FidelityMemberController.save(contextReference.get(), newMember);

					if ("OK".equals(result.getCode())) {
						uid = result.getId();

						returnTab = addCheckinEvents(connectedUser, connectedGroup, FidelityMemberController.get(contextReference.get(), uid));

					} else {
						typeAjout = ObrorixConstants.WHAT_MSG_ERROR;
						returnTab = new Object[]{typeAjout, fidelityMember, result.getMessage()};
						Log.d(TAG, "Error while creating the quick subscribe member");
					}
				}
			} else {
				//cas client anonyme
				returnTab = new Object[]{-2};
				Log.d(TAG, "No FidM returned by API");
			}

			return returnTab;
		} catch (Exception e) {
			Log.e(TAG, "Erreur", e);
			return new Object[]{-2, e.getMessage()};
		}
	}

	/**
	 * Posts the check-in unless the badge call already did it. An "ERROR" code gives -1 with the
	 * message. Success reloads the member so the returned data reflects the event. The association
	 * member's check-in result is ignored, and any exception gives {-1} alone.
	 */
	private Object[] addCheckinEvents(User u, Group g, FidelityMember fidelityMember) {
		Object[] returnTab;

		try {
			if (!checkinMemberDone) {
				ObrorixApiReturn result = AdEventController.addCheckinEvent(contextReference.get(), u, g, fidelityMember);
				if ("ERROR".equalsIgnoreCase(result.getCode())) {
					returnTab = new Object[]{ObrorixConstants.WHAT_MSG_ERROR, fidelityMember, result.getMessage()};
					Log.d("CheckinMember", "Error while adding Checkin event on " + fidelityMember.toString());
				} else {
					fidelityMember = FidelityMemberController.get(contextReference.get(), fidelityMember.getId());
					returnTab = new Object[]{ObrorixConstants.WHAT_MSG_OK, fidelityMember, result};
				}
			} else {
				returnTab = new Object[]{ObrorixConstants.WHAT_MSG_OK, fidelityMember, fakeApiReturn};
			}

			if (!checkinAssocDone) {
				//on cherche le membre de l'association lié à l'idAlpha
				if (fidelityMember != null && fidelityMember.getIdAlpha() != null && g.getAssociationGroup() != null) {
					FidelityMember ftValidator = FidelityMemberController.getTopMemberFromAlpha(contextReference.get(), fidelityMember.getIdAlpha(), g.getAssociationGroup());
					if (ftValidator != null) {
						//checkin aussi sur ce membre
						AdEventController.addCheckinEvent(contextReference.get(), u, g, ftValidator);
					}
				}
			}

		} catch (Exception e) {
			returnTab = new Object[]{ObrorixConstants.WHAT_MSG_ERROR};
			Log.e("MakeCheckinMember", "Error while retrieving the member", e);

		}
		return returnTab;
	}

	@Override
	protected void onPostExecute(Object[] result) {
		super.onPostExecute(result);

		Object member = null;
		Object extra = null;
		if (result.length > 1) {
			member = result[1];
		}
		if (result.length > 2) {
			extra = result[2];
		}

		// result[0] must be an Integer. Missing indexes arrive as null.
		mListener.processCheckinMember((int) result[0], member, extra);
	}


	/**
	 * Maps an error response to exceptions. A "timeout" detail gives the connection message,
	 * message or code "3002" gives WrongBasicAuthException, message or code "41" gives
	 * UnknownCardException, and anything else gives ObrorixProcessException with the message. On
	 * success it returns null when there is no "FidelityMember" key, and it sets fakeApiReturn as
	 * a side effect.
	 */
	private FidelityMember getMemberFromBadgage(BasicAuth _basicAuth,
												String _url,
												Group connectedGroup,
												String... params)
			throws ObrorixProcessException, JSONException, IOException, WrongBasicAuthException,
			UnknownCardException, ObrorixUnexpectedException {

		Context context = contextReference.get();
		if (context == null) {
	       throw new ObrorixProcessException("Le context est null");
		}

		JSONObject jsonResponse = BadgeageController.badgeCard(context, _basicAuth, _url, connectedGroup,
				new BadgeageController.Params(params[0], params[1], params[2], params[3],
						ObrorixUtil.formatDateYMDHMS(new Date()), "CHECKIN"));

		// A missing "result" key counts as success.
		boolean isjsonResponseError = "error".equals(jsonResponse.optString("result", ""));

		String errorMessage = "";
		String errorDetail = null;
		if (isjsonResponseError) {
			errorDetail = jsonResponse.optString("details", "");

			if ("timeout".equals(errorDetail)) {
				throw new ObrorixProcessException(context.getString(R.string.mobile_errorConnection));
			}

			errorMessage = jsonResponse.optString("message", "");
			if ("Wrong basic authentification".equalsIgnoreCase(errorMessage)
					|| "3002".equals(jsonResponse.optString("code", ""))) {
				throw new WrongBasicAuthException();
			} else if ("Unknown card".equalsIgnoreCase(errorMessage)
					|| "41".equals(jsonResponse.optString("code", ""))) {
				throw new UnknownCardException();
			} else {
				throw new ObrorixProcessException(errorMessage);
			}

		} else {
			FidelityMember fidelityMember = null;

			if (jsonResponse.has("FidelityMember")) {
				JSONObject resultJSON = jsonResponse.getJSONObject("FidelityMember");

				ObjectMapper m = new ObjectMapper();
				fidelityMember = m.readValue(resultJSON.toString(), FidelityMember.class);
			}

			if (jsonResponse.has("outor")) {
				JSONObject outorJson = jsonResponse.getJSONObject("outor");
				fakeApiReturn = new ObrorixApiReturn();
				fakeApiReturn.setOutor(outorJson);
			}

			return fidelityMember;
		}
	}

	@SuppressWarnings("WeakerAccess")
	private class WrongBasicAuthException extends Exception {
	}
	@SuppressWarnings("WeakerAccess")
	private class UnknownCardException extends Exception {
	}

}
