/*
 * Holds the parsed configuration: client key/value settings, an optional SMS sender, criteria
 * definitions and, per idGroup, a list of Param entries. getParam picks one value from a group's
 * list by type, name and, for FID_PROGRAM, the member's program code.
 */
package com.obrorix.loyaltyoperator.controller

data class CompParam(
    val clientCusto: Map<String, String> = HashMap(),
    val smsSender: SmsSenderClass?,
    val params: Map<Int, List<Param>>,
    val criteriaDef: List<CriteriaDef>) {

    fun getParam(idGroup: Int, typeComp: String, paramName: String, fidProgramCode: String?) : String? {
        // An unknown idGroup throws, and the message lists every known id. allIdGroup builds that
        // list as "3, 7, " with a trailing separator, or "" when params is empty.
        val param = params[idGroup] ?: throw IllegalArgumentException("L'idGroup [$idGroup] n'est pas valable. " + this.allIdGroup())
        val searchParams = if (typeComp == "FID_PROGRAM" && fidProgramCode != null) {
            param.filter {
                // An entry with a null or empty code matches only when the requested code is "".
                // Otherwise the codes must be equal.
                val cgcIsNotUnique = it.fidProgramCode.isNullOrEmpty() && fidProgramCode.isEmpty()
                val cgcMatches = it.fidProgramCode == fidProgramCode
                it.typeComp == typeComp && it.paramName == paramName && (cgcIsNotUnique || cgcMatches)
            }
        }
        else
            param.filter {
                it.typeComp == typeComp && it.paramName == paramName
            }
        println("Jordan, params.size=${param.size}, idGroup=$idGroup, fidProgramCode=$fidProgramCode, typeComp=$typeComp, paramName=$paramName, cgc=$fidProgramCode, param=$searchParams")
        // No match gives null. Several matches give the first one in list order after printing a
        // warning, so the order of the JSON list decides which value is used.
        return when (searchParams.size) {
            0 -> null
            1 -> searchParams.first().paramValue
            else -> {
                println("CompParam: Attention, searchParam($typeComp,$paramName) a plusieurs résultats : ${searchParams.size} -> ${searchParams}")
                searchParams.first().paramValue
            }
        }
    }

    private fun allIdGroup() : String {
        var res = ""
        params.entries.forEach {
            res += "${it.key}, "
        }
        return res
    }

}
