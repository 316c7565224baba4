/*
 * Describes a user with account, office, department and role fields as Gson reads them from JSON,
 * with each key fixed by @SerializedName.
 */
package com.prinorio.funds.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class User (@Expose @SerializedName("isNewRecord") val isNewRecord: Boolean? = null, @Expose
                 @SerializedName("userId") val userId: String? = null, @Expose
                 @SerializedName("ofcId") val ofcId: String? = null, @Expose
                 @SerializedName("ofcName") val ofcName: String? = null, @Expose
                 @SerializedName("depId") val depId: String? = null, @Expose
                 @SerializedName("depName") val depName: String? = null, @Expose
                 @SerializedName("loginNm") val loginNm: String? = null, @Expose
                 @SerializedName("password") val password: String? = null, @Expose
                 @SerializedName("userNbr") val userNbr: String? = null, @Expose
                 @SerializedName("userNm") val userNm: String? = null, @Expose
                 @SerializedName("loginInd") val loginInd: String? = null, @Expose
                 @SerializedName("p_token") val pToken: String? = null,
                 @Expose @SerializedName("admin") val admin: Boolean? = null, @Expose
                 @SerializedName("roleIds") val roleIds: String? = null)
