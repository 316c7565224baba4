/*
 * Declares the Retrofit endpoints that ApiManager calls. Each returns the raw Response, so the
 * caller decides how to unwrap the body.
 */
package com.prinorio.baselibrary

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface BaseApi {

    /**
     * encoded = true keeps slashes, so path "user/info" with {a=1} requests host/user/info?a=1.
     */
    @GET("{path}")
    fun rxGet(@Path(value = "path", encoded = true) path: String, @QueryMap params: Map<String, String>): Observable<Response<ResponseBody>>

    @GET
    fun rxGet(@Url url: String): Observable<Response<ResponseBody>>


    @FormUrlEncoded
    @POST("{path}")
    fun rxPost(@Path(value = "path", encoded = true) path: String, @FieldMap params: Map<String, String>): Observable<Response<ResponseBody>>
}
