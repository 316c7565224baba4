/*
 * Holds one project record for JSON mapping with Gson: each property reads and writes the JSON key
 * named in its SerializedName annotation, such as rental_amt for rentalAmt. Every property also
 * carries Expose, so a Gson instance that excludes unannotated fields still maps them all. Every
 * parameter defaults to null, so an absent key leaves its property null.
 */
package com.prinorio.coremodule.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The first twelve properties are var and may be reassigned after parsing; the other thirteen are
 * val. Properties typed Any? take whatever Gson builds from the JSON value, for example a Double
 * for a number or a map for an object. As a data class, equals, hashCode and copy use all
 * twenty-five properties.
 */
data class ProjectInfo(
    @SerializedName("flowContextId")
    @Expose
    var flowContextId: String? = null,
    @SerializedName("processDefId")
    @Expose
    var processDefId: String? = null,
    @SerializedName("projectId")
    @Expose
    var projectId: String? = null,
    @SerializedName("custName")
    @Expose
    var custName: String? = null,
    @SerializedName("contractCode")
    @Expose
    var contractCode: String? = null,
    @SerializedName("actName")
    @Expose
    var actName: String? = null,
    @SerializedName("projectName")
    @Expose
    var projectName: String? = null,
    @SerializedName("grantId")
    @Expose
    var grantId: String? = null,
    @SerializedName("userId")
    @Expose
    var userId: String? = null,
    @SerializedName("procInstId")
    @Expose
    var procInstId: String? = null,
    @SerializedName("department")
    @Expose
    var department: String? = null,
    @SerializedName("contractId")
    @Expose
    var contractId: String? = null,
    @SerializedName("grantRate")
    @Expose
    val grantRate: Any? = null,
    @SerializedName("isSelect")
    @Expose
    val isSelect: Any? = null,
    @SerializedName("fCurrency")
    @Expose
    val fCurrency: Any? = null,
    @SerializedName("fGrandMoney")
    @Expose
    val fGrandMoney: Any? = null,
    @SerializedName("replayPlans")
    @Expose
    val replayPlans: List<Any?>? = null,
    @SerializedName("isGranted")
    @Expose
    val isGranted: String? = null,
    @SerializedName("plangrantdate")
    @Expose
    val plangrantdate: String? = null,
    @SerializedName("grantMoney")
    @Expose
    val grantMoney: Double? = null,
    @SerializedName("trancheid")
    @Expose
    val trancheid: String? = null,
    @SerializedName("rental_amt")
    @Expose
    val rentalAmt: Double? = null,
    @SerializedName("rental_id")
    @Expose
    val rentalId: String? = null,
    @SerializedName("due_dte")
    @Expose
    val dueDte: String? = null,
    @SerializedName("ret_flg")
    @Expose
    val retFlg: String? = null
)
