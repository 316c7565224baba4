/*
 * Wraps a command string, an sid and a nested UserDetail as one Gson-mapped JSON object, with
 * every field nullable.
 */
package com.prinorio.cost.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserInfo (
    @Expose
    @SerializedName("command") var command: String? = null,
    @Expose
    @SerializedName("sid") var sid: String? = null,
    @Expose
    @SerializedName("userDetail") var userDetail: UserDetail? = null
)
