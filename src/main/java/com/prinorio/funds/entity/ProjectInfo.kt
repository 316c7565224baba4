/*
 * Holds one flat record mixing money fields (currency, amounts, rates, accounts, banks), dates and
 * workflow data (process, task, assignee and organization identifiers) as it is read from or
 * written to JSON with Gson. Every property is a nullable String that defaults to null. Each
 * property's JSON key is the same as its property name.
 */
package com.prinorio.funds.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ProjectInfo (
    @Expose
    @SerializedName("currency")
    var currency:String?=null,
    @Expose
    @SerializedName("relatedContract")
    var relatedContract:String?=null,
    @Expose
    @SerializedName("stampTypeStr")
    var stampTypeStr:String?=null,
    @Expose
    @SerializedName("reasons")
    var reasons:String?=null,
    @Expose
    @SerializedName("flowType")
    var flowType:String?=null,
    @Expose
    @SerializedName("signedByBoth")
    var signedByBoth:String?=null,
    @Expose
    @SerializedName("chargeAmt")
    var chargeAmt:String?=null,
    @Expose
    @SerializedName("heading")
    var heading:String?=null,
    @Expose
    @SerializedName("procInsId")
    var procInsId:String?=null,
    @Expose
    @SerializedName("exeRate")
    var exeRate:String?=null,
    @Expose
    @SerializedName("bizType")
    var bizType:String?=null,
    @Expose
    @SerializedName("depositBank")
    var depositBank:String?=null,
    @Expose
    @SerializedName("businessTable")
    var businessTable:String?=null,
    @Expose
    @SerializedName("inOrg")
    var inOrg:String?=null,
    @Expose
    @SerializedName("praRepayAcct")
    var praRepayAcct:String?=null,
    @Expose
    @SerializedName("initid")
    var initid:String?=null,
    @Expose
    @SerializedName("businessId")
    var businessId:String?=null,
    @Expose
    @SerializedName("inOrgId")
    var inOrgId:String?=null,
    @Expose
    @SerializedName("remark")
    var remark:String?=null,
    @Expose
    @SerializedName("title")
    var title:String?=null,
    @Expose
    @SerializedName("payee")
    var payee:String?=null,
    @Expose
    @SerializedName("procDefKey")
    var procDefKey:String?=null,
    @Expose
    @SerializedName("taskDefKey")
    var taskDefKey:String?=null,
    @Expose
    @SerializedName("apply")
    var apply:String?=null,
    @Expose
    @SerializedName("executorId")
    var executorId:String?=null,
    @Expose
    @SerializedName("praRepayType")
    var praRepayType:String?=null,
    @Expose
    @SerializedName("accountNumber")
    var accountNumber:String?=null,
    @Expose
    @SerializedName("procDefId")
    var procDefId:String?=null,
    @Expose
    @SerializedName("planRepayAmt")
    var planRepayAmt:String?=null,
    @Expose
    @SerializedName("url")
    var url:String?=null,
    @Expose
    @SerializedName("serviceProvider")
    var serviceProvider:String?=null,
    @Expose
    @SerializedName("taskName")
    var taskName:String?=null,
    @Expose
    @SerializedName("assignee")
    var assignee:String?=null,
    @Expose
    @SerializedName("planRepayDate")
    var planRepayDate:String?=null,
    @Expose
    @SerializedName("projectName")
    var projectName:String?=null,
    @Expose
    @SerializedName("taskId")
    var taskId:String?=null,
    @Expose
    @SerializedName("processInstanceId")
    var processInstanceId:String?=null,
    @Expose
    @SerializedName("outAcctName")
    var outAcctName:String?=null,
    @Expose
    @SerializedName("loanedOrg")
    var loanedOrg:String?=null,
    @Expose
    @SerializedName("amt")
    var amt:String?=null,
    @Expose
    @SerializedName("bankName")
    var bankName:String?=null,
    @Expose
    @SerializedName("outOrgName")
    var outOrgName:String?=null,
    @Expose
    @SerializedName("planDate")
    var planDate:String?=null,
    @Expose
    @SerializedName("stDate")
    var stDate:String?=null,
    @Expose
    @SerializedName("inAcctName")
    var inAcctName:String?=null,
    @Expose
    @SerializedName("edDate")
    var edDate:String?=null,
    @Expose
    @SerializedName("procDefName")
    var procDefName:String?=null,
    @Expose
    @SerializedName("inOrgName")
    var inOrgName:String?=null,
    @Expose
    @SerializedName("duration")
    var duration:String?=null
)
