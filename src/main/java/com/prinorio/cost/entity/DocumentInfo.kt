/*
 * Gson model for one document record. Each property is read from the JSON key of the same name,
 * and @Expose also includes it when Gson is set to require that annotation. Every property is
 * nullable and defaults to null, so a key missing from the JSON leaves that property null.
 */
package com.prinorio.cost.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * As a data class, equality and hashCode compare all thirteen properties, not just fid.
 */
data class DocumentInfo(
        @SerializedName("fnumber")
        @Expose
        var fnumber: String? = null,

        @SerializedName("fbaoxiaoren")
        @Expose
        var fbaoxiaoren: String? = null,

        @SerializedName("ftijiaoren")
        @Expose
        var ftijiaoren: String? = null,

        @SerializedName("fbilltypename")
        @Expose
        var fbilltypename: String? = null,

        @SerializedName("fworkflowname")
        @Expose
        var fworkflowname: String? = null,

        @SerializedName("fshiyou")
        @Expose
        var fshiyou: String? = null,

        @SerializedName("fbaoxiaoheji")
        @Expose
        var fbaoxiaoheji: Double? = null,

        @SerializedName("fdangqianjiedian")
        @Expose
        var fdangqianjiedian: String? = null,

        @SerializedName("fshenpiinfo")
        @Expose
        var fshenpiinfo: String? = null,

        @SerializedName("fid")
        @Expose
        var fid: String? = null,

        @SerializedName("frecordid")
        @Expose
        var frecordid: String? = null,

        @SerializedName("fbilltypetablename")
        @Expose
        var fbilltypetablename: String? = null,

        @SerializedName("fshenpiyijian")
        @Expose
        var fshenpiyijian: String? = null
)
