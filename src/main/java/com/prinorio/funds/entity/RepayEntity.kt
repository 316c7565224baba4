/*
 * Holds one repayment record that Gson maps to and from JSON, with each property bound to the JSON
 * key in its @SerializedName.
 */
package com.prinorio.funds.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a null default, so Kotlin generates a no-argument constructor that Gson can
 * use, and keys absent from the JSON stay null. The amounts use two types: rentalAmt and repayAmt
 * are Double, but interestAmt and principalAmt are String and must be parsed before any
 * arithmetic.
 */
data class RepayEntity (
    @Expose @SerializedName("currency") var currency: String? = null, @Expose
            @SerializedName("isNewRecord") var isNewRecord: Boolean? = null, @Expose
            @SerializedName("receiptId") var receiptId: String? = null, @Expose
            @SerializedName("retDt") var retDt: String? = null, @Expose
            @SerializedName("interestAmt") var interestAmt: String? = null, @Expose
            @SerializedName("retInd") var retInd: String? = null, @Expose
            @SerializedName("bankName") var bankName: String? = null, @Expose
            @SerializedName("chargeAcct") var chargeAcct: String? = null, @Expose
            @SerializedName("rentalAmt") var rentalAmt: Double? = null, @Expose
            @SerializedName("checkRes") var checkRes: Boolean? = null, @Expose
            @SerializedName("repayAmt") var repayAmt: Double? = null, @Expose
            @SerializedName("principalAmt") var principalAmt: String? = null)
