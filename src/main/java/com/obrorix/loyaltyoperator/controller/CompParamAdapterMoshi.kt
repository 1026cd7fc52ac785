/*
 * A Moshi adapter that builds CompParam from one JSON object and never serializes it. fromJson
 * walks the object's keys. CLIENT_CUSTO is a string of key=value lines, SmsSender and CriteriaDef
 * use reflection-based Kotlin adapters, and every other key is taken as a numeric idGroup holding
 * a list of Param.
 */
package com.obrorix.loyaltyoperator.controller

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class CompParamAdapterMoshi() {

    @ToJson
    fun toJson(compParam: CompParam): String {
        // Serializing a CompParam through a Moshi that has this adapter always throws.
        throw UnsupportedOperationException("bruh")
    }

    @FromJson
    fun fromJson(reader: JsonReader): CompParam {
        var clientCusto: Map<String, String>? = null
        var smsSender: SmsSenderClass? = null
        var criteriaDef: List<CriteriaDef>? = null
        val params = LinkedHashMap<Int, List<Param>>()

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.peek()) {
                JsonReader.Token.NAME -> {
                    when (val name = reader.nextName()) {
                        "CLIENT_CUSTO" -> {
                            val mapString = reader.nextString()
                            clientCusto = strToMap(mapString)

                        }
                        "SmsSender" ->
                            smsSender = getMoshi().adapter(SmsSenderClass::class.java).fromJson(reader)!!
                        "CriteriaDef" ->
                            criteriaDef = getMoshi().adapter<List<CriteriaDef>>(Types.newParameterizedType(List::class.java, CriteriaDef::class.java)).fromJson(reader)!!
                        else -> {
                            // any other key is an idGroup holding its list of params
                            val listMyData = Types.newParameterizedType(List::class.java, Param::class.java)
                            val jsonAdapter: JsonAdapter<List<Param>> = getMoshi().adapter(listMyData)
                            // A non-numeric key that is none of the named ones throws
                            // NumberFormatException, which aborts the whole parse.
                            val idGroup = name.toInt()
                            // A JSON null for a group fails here on !!. A repeated idGroup key
                            // replaces the earlier list.
                            val listParam : List<Param> = jsonAdapter.fromJson(reader)!!
                            params.put(idGroup, listParam)
                        }
                    }
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // A missing CLIENT_CUSTO or CriteriaDef becomes empty, while a missing SmsSender stays
        // null.
        return CompParam(
            clientCusto =clientCusto ?: emptyMap(),
            smsSender=smsSender,
            params=params,
            criteriaDef=criteriaDef ?: emptyList()
            )
    }

    private inline fun <reified T> readValue(json: JsonReader): T {
        return getMoshi().adapter(Any::class.java).fromJson(json) as T
    }

    /**
     * Splits on newlines, then on "=", and keeps only lines with exactly one "=". For example,
     * "a=1\nb=2=3\nc" yields {a=1}. A later duplicate key overwrites an earlier one.
     */
    private fun strToMap(str: String): Map<String, String>{
        val res = HashMap<String, String>()
        val list = str.split("\n")
        list.forEach {
            val onlyKV = it.split("=")
            if (onlyKV.size == 2) {
                res[onlyKV[0]] = onlyKV[1]
            }
        }
        return res
    }

    /**
     * A new Moshi is built on every call and holds only the Kotlin reflection factory, so nested
     * values are read without this adapter.
     */
    private fun getMoshi(): Moshi {
        return Moshi
            .Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
    }

}
