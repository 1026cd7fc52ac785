/*
 * Reads the stored JSON configuration once, together with the connected group, and turns integer
 * parameters into display and edit flags for a member's points, credit and CA. Each manage call
 * goes through getInt, getParamInt and getParamValue down to CompParam.getParam. getInt tries
 * several group and type combinations until one yields a number.
 */
package com.obrorix.loyaltyoperator.controller

import android.content.Context
import android.util.Log

import com.obrorix.loyaltyoperator.util.LoUtil
import com.obrorix.smartLib.bean.FidelityMember
import com.obrorix.smartLib.bean.Group
import com.obrorix.smartLib.util.ObrorixUtil
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * A manager to ease the getting compParam
 */
class CompParamManager(context: Context) {

    /**
     * Both fields are set only in init, so later changes to the preference or to the connected
     * group are not seen by this instance.
     */
    private val compParam: CompParam
    private val group: Group

    init {
        // The JSON comes from the "Morgan" preference. If it is null, the !! makes construction
        // throw.
        compParam = Moshi
            .Builder()
            .add(CompParamAdapterMoshi())
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter(CompParam::class.java)
            .fromJson(ObrorixUtil.getPreferences(context, "Morgan"))!!

        group = LoUtil.getConnectedGroup(context)
    }

    /**
     * get the different points manage
     * [idGroupAsso] is an optional idGroup and will be used as a fallback for the first group
     */
    fun managePt(fm: FidelityMember, idGroupAsso: Int?): ManageDisplay {
        return manageSomething("PT", fm, idGroupAsso)
    }

    fun manageCredit(fm: FidelityMember, idGroupAsso: Int?): ManageDisplay {
        return manageSomething("CREDIT", fm, idGroupAsso)
    }

    /**
     * get the manage_ca value
     * [idGroupAsso] is an optional idGroup and will be used as a fallback for the first group
     */
    fun manageCA(fm: FidelityMember, idGroupAsso: Int?): ManageDisplayCA {
        // The value 1 means display only and 2 means display and add. Any other number, or a
        // missing value, hides CA.
        return when (getInt("MANAGE_CA", fm, idGroupAsso)) {
            1 ->
                ManageDisplayCA(
                    affichage = true,
                    ajout = false
                )
            2 ->
                ManageDisplayCA(
                    affichage = true,
                    ajout = true
                )
            else ->
                ManageDisplayCA(
                    affichage = false,
                    ajout = false
                )
        }
    }

    /**
     * Parameter names are built from manageName, for example MANAGE_PT. With MANAGE_PT=2,
     * MANAGE_REMOVE_PT="1" and no MANAGE_ADD_PT, the result is display=true, retrait=true,
     * ajout=false.
     */
    private fun manageSomething(manageName: String, fm: FidelityMember, idGroupAsso: Int?): ManageDisplay {
        return when (getInt("MANAGE_$manageName", fm, idGroupAsso)) {
            1 ->
                ManageDisplay(
                    affichage = true,
                    retrait = false,
                    ajout = false
                )
            2 ->
                ManageDisplay(
                    affichage = true,
                    retrait = getIntWithDefault("MANAGE_REMOVE_$manageName", fm, idGroupAsso) > 0,
                    ajout = getIntWithDefault("MANAGE_ADD_$manageName", fm, idGroupAsso) > 0
                )
            else ->
                ManageDisplay(
                    affichage = false,
                    retrait = false,
                    ajout = false
                )
        }
    }

    /**
     * get an integer param, or [default] when it is missing
     */
    private fun getIntWithDefault(paramName: String, fm: FidelityMember, idGroupAsso: Int?, default: Int = 0): Int {
        return getInt(paramName, fm, idGroupAsso) ?: default
    }

    /**
     * The lookup order is FID_PROGRAM in the connected group, then FID_PROGRAM in idGroupAsso if
     * one is given, then SYS in idGroupAsso, or in the connected group when idGroupAsso is null. A
     * group id absent from params throws at its step instead of falling through.
     */
    private fun getInt(paramName: String, fm: FidelityMember, idGroupAsso: Int?): Int? {
        val idGroup = group.id
        var res = getParamInt("FID_PROGRAM", paramName, idGroup, fm.fidProgramCode)
        if (res == null && idGroupAsso != null) {
            res = getParamInt("FID_PROGRAM", paramName, idGroupAsso, fm.fidProgramCode)
        }
        if (res == null) {
            res = getParamInt("SYS", paramName, idGroupAsso ?: group.id, fm.fidProgramCode)
        }
        return res
    }

    private fun getParamValue(typeComp: String, paramName: String, idGroup: Int, fidProgramCode: String? = null): String? {
        return compParam.getParam(idGroup, typeComp, paramName, fidProgramCode)
    }

    private fun getParamInt(typeComp: String, paramName: String, idGroup: Int, fidProgramCode: String? = null): Int? {
        val str = getParamValue(typeComp, paramName, idGroup, fidProgramCode)
        // A value that is not an integer, such as "1.0" or "true", becomes null, and getInt then
        // moves on to its next fallback.
        return str?.toIntOrNull()
    }

    private fun getParamBoolean(typeComp: String, paramName: String, idGroup: Int, fidProgramCode: String? = null): Boolean? {
        var res: Boolean? = null
        // The string "null" counts as missing and "" counts as false. Any text outside the listed
        // spellings is logged and returns null.
        when (val str = getParamValue(typeComp, paramName, idGroup, fidProgramCode)) {
            null,
            "null" ->
                res = null
            "0",
            "false",
            "" ->
                res = false
            "1",
            "1.0",
            "true",
            "vrai",
            "on",
            "yes",
            "oui",
            "ok",
            "x" ->
                res = true
            else -> {
                res = null
                Log.e("CompParamManager", "getParamBoolean -> Attention, ce param n'est pas correctement traité ! [${str}]")
            }
        }
        return res
    }

    data class ManageDisplay(val affichage: Boolean, val retrait: Boolean, val ajout: Boolean) {
        /**
         * True only when the item is displayed and at least one of remove or add is allowed.
         */
        fun isEditable(): Boolean {
            return affichage && (retrait || ajout)
        }
    }

    /**
     * The CA flags carry no retrait, because manageCA only ever sets display and add.
     */
    data class ManageDisplayCA(val affichage: Boolean, val ajout: Boolean)

}
