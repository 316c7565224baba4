/*
 * Generic response wrapper with nullable code, message and a typed payload that Gson reads from
 * the "data" key; toString prints all three fields.
 */
package com.prinorio.cost

import com.google.gson.annotations.SerializedName

/**
 * 所有的成功返回的基类，都是包含code，message，data的结果
 */

class BaseResult<Data> {

    var code: Int? = null
    var message: String? = null
    @SerializedName("data")
    var data: Data? = null

    override fun toString(): String {
        return "BaseResult{" +
                "code='" + code + '\''.toString() +
                ", message='" + message + '\''.toString() +
                ", data=" + data +
                '}'.toString()
    }
}
