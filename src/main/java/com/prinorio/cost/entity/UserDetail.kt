/*
 * Holds one user's record as mutable, nullable string properties that Gson maps to and from JSON
 * under the keys named in each SerializedName. UserInfo nests it under its userDetail key.
 */
package com.prinorio.cost.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserDetail  (
    @Expose
    @SerializedName("fzhiyuan") var fzhiyuan: String? = null,
    @Expose
    @SerializedName("fzhiyuanname") var fzhiyuanname: String? = null,
    @Expose
    @SerializedName("fuser") var fuser: String? = null,
    @Expose
    @SerializedName("fusername") var fusername: String? = null,
    @Expose
    @SerializedName("fusernumber") var fusernumber: String? = null,
    @Expose
    @SerializedName("flianxidianhua") var flianxidianhua: String? = null,
    @Expose
    @SerializedName("fzhiwei") var fzhiwei: String? = null,
    @Expose
    @SerializedName("fzhiweiname") var fzhiweiname: String? = null,

    @Expose
    @SerializedName("fgongsi") var fgongsi: String? = null,
    @Expose
    @SerializedName("fgongsiname") var fgongsiname: String? = null,

    @Expose
    @SerializedName("fbumen") var fbumen: String? = null,
    @Expose
    @SerializedName("fbumenname") var fbumenname: String? = null

)
