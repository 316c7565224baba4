/*
 * Pairs an authentication flag with a nested User that Gson builds from the inner user object.
 */
package com.prinorio.funds.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserInfo (@Expose @SerializedName("authenticated") val authenticated: Boolean? = null, @Expose
                     @SerializedName("user") val user: User? = null)
