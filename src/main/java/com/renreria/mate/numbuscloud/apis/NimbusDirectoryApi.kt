/*
 * Retrofit service limited to directory calls, declaring the same paths, verbs, queries and bodies
 * as the directory methods of NimbusCloudApi, with query arguments named after their keys.
 */
package com.renreria.mate.numbuscloud.apis

import com.renreria.mate.numbuscloud.models.DirectorySyncInfo
import com.renreria.mate.numbuscloud.models.GetDirectoryStatus
import com.renreria.mate.numbuscloud.models.MetadataStatus

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface NimbusDirectoryApi {
    /**
     * Every call here sends applicationName as a query value.
     */
    @DELETE("directory/{directoryId}")
    suspend fun deleteDirectory(@Path("directoryId") directoryId: String,
                                @Query("applicationName") applicationName: String) : MetadataStatus

    @PATCH("directory/{directoryId}")
    suspend fun updateDirectory(@Path("directoryId") directoryId: String,
                                @Query("applicationName") applicationName: String,
                                @Body directorySyncInfo: DirectorySyncInfo) : MetadataStatus

    @GET("directory/{directoryId}")
    suspend fun getDirectory(@Path("directoryId") directoryId: String,
                             @Query("applicationName") applicationName: String) : GetDirectoryStatus

    /**
     * Shares the result type of getDirectory; only the /full suffix on the path differs between
     * the two requests.
     */
    @GET("directory/{directoryId}/full")
    suspend fun getFullDirectory(@Path("directoryId") directoryId: String,
                             @Query("applicationName") applicationName: String) : GetDirectoryStatus

    /**
     * Retrofit omits the legacyId query when it is null. Because it sits before the body
     * parameter, a caller that skips it must name directorySyncInfo.
     */
    @PUT("directory")
    suspend fun addDirectory(@Query("applicationName") applicationName: String,
                             @Query("legacyId") legacyId: String? = null,
                             @Body directorySyncInfo: DirectorySyncInfo) : MetadataStatus

    @PATCH("directory/{directoryId}/documents")
    suspend fun addDocuments(@Path("directoryId") directoryId: String,
                             @Query("applicationName") applicationName: String,
                             @Body documentIds: List<String>) : MetadataStatus

    /* Same request but with a list in the body */
    @HTTP(method = "DELETE", path = "directory/{directoryId}/documents", hasBody = true)
    suspend fun removeDocuments(@Path("directoryId") directoryId: String,
                                @Query("applicationName") applicationName: String,
                                @Body documentIds: List<String>) : MetadataStatus
}
