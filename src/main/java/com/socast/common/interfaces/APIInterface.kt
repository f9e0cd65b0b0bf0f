/*
 * Retrofit endpoint fetching songs by id in the path, with the player id as a query parameter.
 */
package com.socast.common.interfaces

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface APIInterface {
    @GET("songs/{actualId}")
    fun getSongs(@Path("actualId") actualId: String, @Query("playerId") playerId: String): Call<Any?>
}
