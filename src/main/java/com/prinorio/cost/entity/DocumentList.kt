/*
 * Gson wrapper whose danjuList array holds the DocumentInfo records, or null if absent.
 */
package com.prinorio.cost.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DocumentList(
        @SerializedName("danjuList")
        @Expose
        var danjuList: List<DocumentInfo>? = null
)
