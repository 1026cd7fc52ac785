/*
 * Reads component parameters stored as one JSON object in the "com_params" preference, keyed by
 * group id, each entry holding typeComp, paramName, an optional fidProgramCode and paramValue. The
 * five-argument getParamValue is the single lookup and every other method builds on it.
 * Member-based variants try the FID_PROGRAM entry for the member's program first and fall back to
 * SYS, then read the string as a boolean, an access level, a list or a role credential map. Parsed
 * arrays are cached per group in a static map shared by all callers, so later preference changes
 * for a cached group are only seen after clearCache.
 */
package com.obrorix.loyaltyoperator.controller;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompParamController {

    private final static String TAG = "CompParamController";

    /**
     * Filled lazily by getParamValue, one array per group id; entries are only removed by
     * clearCache.
     */
    private static SparseArray<JSONArray> cacheCusto = new SparseArray<>();

    public static void clearCache() {
        cacheCusto.clear();
    }

    public static Boolean isParamTrue(Context context, Integer pGroupId, final String pTypeComp,
                                      final String pParamName) {
        return ObrorixUtil.parseBoolean(getParamValue(context, pGroupId, pTypeComp, pParamName));
    }

    public static Boolean isParamTrue(Context context, final FidelityMember pMemb, final String pParamName) {
        return isParamTrue(context, LoUtil.getConnectedGroup(context), pMemb, pParamName);
    }

    public static Boolean isParamTrue(Context context, final Group pCurrentGrp, final FidelityMember pMemb,
                                      final String pParamName) {
        // If the member's program code is null, the first FID_PROGRAM entry with this name matches
        // whatever its program.
        String param = getParamValue(context, pCurrentGrp.getId(), "FID_PROGRAM", pParamName, pMemb
                .getFidProgramCode());

        if (ObrorixUtil.isEmpty(param)) {
            param = getParamValue(context, pCurrentGrp.getId(), "SYS", pParamName, pMemb.getFidProgramCode());
        }

        return ObrorixUtil.parseBoolean(param);
    }

    public static Boolean isEditable(Context context, Integer pGroupId, final String pTypeComp,
                                     final String pParamName) {
        // Only a level of exactly 2 counts here; a missing or non-numeric value becomes 0 and
        // gives false.
        return getParamIntValue(context, pGroupId, pTypeComp, pParamName) == 2;
    }

    public static Boolean isEditable(Context context, final FidelityMember pMemb, final String pParamName) {
        return isEditable(context, LoUtil.getConnectedGroup(context), pMemb, pParamName);
    }

    public static Boolean isEditable(Context context, final Group pCurrentGrp, final FidelityMember pMemb,
                                     final String pParamName) {
        String param = getParamValue(context, pCurrentGrp.getId(), "FID_PROGRAM", pParamName, pMemb
                .getFidProgramCode());

        if (ObrorixUtil.isEmpty(param)) {
            param = getParamValue(context, pCurrentGrp.getId(), "SYS", pParamName, pMemb.getFidProgramCode());
        }

        // A missing value makes parseInt throw NumberFormatException, so it yields false. Any
        // level above 1 counts here, so 3 is editable by this overload but not by the group
        // overload.
        try {
            return Integer.parseInt(param) > 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Retourne si le user connecter peut faire l'operation pour un field de memb
     *
     * @param context
     * @param pUser:
     *            l'user connecter
     * @param pKeyParam:
     *            (NEW_MEMB, EDIT_MEMB, etc.)
     * @return true si le role du user a le droit 2 pour ce parametre
     */
    public static boolean isCredentialUsable(Context context, User pUser, String pKeyParam) {
        if (pUser == null) {
            Log.e(TAG, "Attention, le user est null !! -> return false");
            return false;
        }

        String credentialFull = null;

        // Credentials are looked up under typeComp CREDENTIAL for the user's own group.
        credentialFull = getParamValue(context, pUser.getGroup().getId(), "CREDENTIAL", pKeyParam);

        // aucun param. -> pas autorise
        if (credentialFull == null) {
            return false;
        }

        // enlever le NEW_MEMB et les parentheses qui suivent
        String oneLineParamFormatte = credentialFull.replace("[", "").replace("]", "").replace(pKeyParam, "").replace("(", "").replace(")", "").replace(" ", "");

        // dans le cas d'un NEW_MEMB par exemple, on a role1:true,role2:true,role3:false
        String[] line = oneLineParamFormatte.split(",");
        Map<String, Integer> mapRole_Autorisation = new HashMap<>();

        // traitement sur chaque ligne (ligne = role1:true par exemple)
        for (String lineSing : line) {
            String[] roleAndUsage = lineSing.split(":");

            // A malformed entry stops parsing: with "role1:true,role2", role1 is kept and role2
            // and anything after it are ignored.
            if (roleAndUsage.length != 2) {
                Log.e(TAG, "La ligne n'est pas format\u00e9e comme attendue : [" + oneLineParamFormatte + "]");
                break;
            }

            // format correct "RECEPTIONNISTE:true"

            String coderole = roleAndUsage[0];
            Integer codeUsage = 0;

            // true, false, ou un nombre 0, 1 et 2
            if (roleAndUsage[1].equals("true")) {
                // true maps to level 2 and false to 0; numbers 0 to 2 are kept, and anything else
                // is logged and set to 0.
                codeUsage = 2;
            } else if (roleAndUsage[1].equals("false")) {
                codeUsage = 0;
            } else {
                // c'est un int
                try {
                    codeUsage = Integer.valueOf(roleAndUsage[1]);
                    if (codeUsage < 0 || codeUsage > 2) {
                        throw new Exception("le role doit \u00eatre parmis ces chiffres : 0, 1 et 2. Il est de ["
                                + codeUsage + "]");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Impossible de caster [" + roleAndUsage[1] + "] en int, ou le chiffre n'est pas compris entre 0 et 2");
                    codeUsage = 0;
                }
            }

            // Roles are stored upper-cased, so matching ignores case; a repeated role keeps its
            // last level.
            mapRole_Autorisation.put(coderole.toUpperCase(), codeUsage);
        }

        // verification du role
        Integer codeUsage = mapRole_Autorisation.get(pUser.getRole().toUpperCase());
        // Only level 2 grants the operation; a role absent from the map gives false.
        return codeUsage != null && codeUsage == 2;
    }

    public static String getParamValue(Context context, final FidelityMember pMemb, final String pParamName) {
        return getParamValue(context, LoUtil.getConnectedGroup(context), pMemb, pParamName);
    }

    public static String getParamValue(Context context, final Group pCurrentGrp, final FidelityMember pMemb,
                                       final String pParamName) {
        String param = getParamValue(context, pCurrentGrp.getId(), "FID_PROGRAM", pParamName, pMemb
                .getFidProgramCode());

        if (ObrorixUtil.isEmpty(param)) {
            param = getParamValue(context, pCurrentGrp.getId(), "SYS", pParamName, pMemb.getFidProgramCode());
        }

        return param;
    }

    private static int getParamIntValue(Context context, Integer pGroupId, final String pTypeComp,
                                        final String pParamName) {
        // Missing or non-numeric values end up as 0, so callers can compare without null checks.
        Integer value = null;

        try {
            value = Integer.parseInt(getParamValue(context, pGroupId, pTypeComp, pParamName));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (value == null) {
            return 0;
        } else {
            return value;
        }
    }

    public static String getParamValue(Context context, Integer pGroupId, final String pTypeComp,
                                       final String pParamName) {
        return getParamValue(context, pGroupId, pTypeComp, pParamName, null);
    }

    public static String getParamValue(Context context, Integer pGroupId, final String pTypeComp,
                                       final String pParamName, final String pFidProgramCode) {
        String value = null;

        // Empty type or name returns null without reading preferences or the cache.
        if (ObrorixUtil.isEmpty(pTypeComp)) {
            Log.e("SMART_LIB", "The parameter typeComp cannot be null.");
            return value;
        }

        if (ObrorixUtil.isEmpty(pParamName)) {
            Log.e("SMART_LIB", "The parameter paramName cannot be null.");
            return value;
        }

        try {
            JSONArray compParams;

            // Les compParams du groupe sont lus une seule fois dans les preferences puis mis en cache
            if (cacheCusto.get(pGroupId) == null) {
                String sCompo = ObrorixUtil.getPreferences(context, "com_params", "");
                JSONObject objCompo = new JSONObject(sCompo);

                compParams = objCompo.getJSONArray(pGroupId.toString());
                cacheCusto.put(pGroupId, compParams);
            } else {
                compParams = cacheCusto.get(pGroupId);
            }

            // Recherche dans les compParams
            for (int i = 0; i < compParams.length(); i++) {
                JSONObject objectCompo = compParams.getJSONObject(i);

                final String compo = objectCompo.optString("typeComp", "");

                if (pTypeComp.equals(compo)) {
                    final String param = objectCompo.optString("paramName", "");

                    if (pParamName.equals(param)) {
                        // A FID_PROGRAM entry with another program code is skipped and the scan
                        // goes on. Other types ignore fidProgramCode, which lets the member-based
                        // SYS fallback match even though it passes a code.
                        if ("FID_PROGRAM".equalsIgnoreCase(pTypeComp) && pFidProgramCode != null) {
                            final String fidProgramCode = objectCompo.optString("fidProgramCode", "");

                            if (pFidProgramCode.equals(fidProgramCode)) {
                                // optString returns "" when paramValue is absent, which callers
                                // treat as empty and then fall back to SYS.
                                return objectCompo.optString("paramValue");
                            }
                        } else {
                            return objectCompo.optString("paramValue");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("SMART_LIB", "Error while retrieving compParams in SharedPreferences ! ", e);
        }

        return null;
    }

    public static boolean isCityGroup(Context context, Integer pGroupId) {
        // Each lookup runs in order and stops at the first level of 1 or more, so a group counts
        // if any of the three features is enabled at SYS or FID_PROGRAM level.
        return getParamIntValue(context, pGroupId, "SYS", "MANAGE_CA") >= 1
                || getParamIntValue(context, pGroupId, "FID_PROGRAM", "MANAGE_CA") >= 1
                || getParamIntValue(context, pGroupId, "SYS", "MANAGE_PT") >= 1
                || getParamIntValue(context, pGroupId, "FID_PROGRAM", "MANAGE_PT") >= 1
                || getParamIntValue(context, pGroupId, "SYS", "MANAGE_CREDIT") >= 1
                || getParamIntValue(context, pGroupId, "FID_PROGRAM", "MANAGE_CREDIT") >= 1;
    }

    public static List<String> getParamList(Context context, final FidelityMember pMemb, final String pParamName) {
        return getParamList(context, LoUtil.getConnectedGroup(context), pMemb, pParamName);
    }

    public static List<String> getParamList(Context context, final Group pCurrentGrp, final FidelityMember pMemb,
                                            final String pParamName) {
        String param = getParamValue(context, pCurrentGrp.getId(), "FID_PROGRAM", pParamName, pMemb
                .getFidProgramCode());

        if (ObrorixUtil.isEmpty(param)) {
            param = getParamValue(context, pCurrentGrp.getId(), "SYS", pParamName, pMemb.getFidProgramCode());
        }

        if (ObrorixUtil.isEmpty(param)) {
            return null;
        }

        // Drops the first and last characters, then splits on the parameter name, which split
        // reads as a regular expression. For name X, "[X:a, X:b]" becomes pieces "", ":a, " and
        // ":b", giving a and b.
        param = param.substring(1, param.length() - 1);
        String[] splitListText = param.split(pParamName);
        List<String> params = new ArrayList<>();
        for (int i = 1; i < splitListText.length; i++) {
            String text = splitListText[i];
            // Keeps the text after the first colon and removes commas; a piece with no colon is
            // kept whole.
            String paramStr = text.substring(text.indexOf(":") + 1).replace(", ", "").replace(",",
                    "");
            params.add(paramStr);
        }

        return params;
    }

    public static boolean isBeanformLinkedField(Context context, User pUser, String pField) {
        String beanformlinkedfields = getParamValue(context, pUser.getGroup().getId(), "SYS",
                "beanform.linked.fields");

        if (ObrorixUtil.isEmpty(beanformlinkedfields)) {
            return false;
        }

        String lPhoneCkecked = "memb." + pField;

        // Plain substring test, so field "phone" also matches an entry such as memb.phone2.
        if (beanformlinkedfields.contains(lPhoneCkecked)) {
            return true;
        }

        return false;
    }

    /*
     * Si y a pas de beanformlinkedfields, on retourne true
     */
    public static boolean checkMemberWithLinkedField(Context context, User pUser, FidelityMember pMemb) {
        String beanformlinkedfields = getParamValue(context, pUser.getGroup().getId(), "SYS",
                "beanform.linked.fields");

        if (ObrorixUtil.isEmpty(beanformlinkedfields)){
            return true;
        }

        String[] fields = beanformlinkedfields.split(",");

        // Si un des champs linked a une donne. return true
        for (String s : fields) {
            // Both "#{memb.email}" and "memb.email" reduce to email, which is then read through
            // getEmail.
            s = s.replace("#{memb.", "").replace("}", "").replace("memb.", "");

            try {
                Method getColName = pMemb.getClass().getMethod("get" + ObrorixUtil.upperFirst(s));

                if (getColName != null) {
                    Object val = getColName.invoke(pMemb);

                    // Any non-null value other than an empty string counts as data and ends the
                    // search with true.
                    if (val != null && val instanceof String) {
                        if (!ObrorixUtil.isEmpty((String) val)) {
                            return true;
                        }

                    } else if (val != null) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // getteur introuvable ou en erreur : on passe au champ suivant
                Log.e("LOTablet", "CompParamController.checkMemberWithLinkedField", e);
            }
        }

        return false;
    }

}
