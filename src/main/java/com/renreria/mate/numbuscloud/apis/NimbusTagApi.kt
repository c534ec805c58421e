/*
 * Retrofit service limited to tag calls, declaring the same requests as the tag methods of
 * NimbusCloudApi; no call takes an applicationName. Membership changes by sending lists of
 * document ids to tag/{tag-id}/documents, with PATCH to add and DELETE with a body to remove.
 */
package com.renreria.mate.numbuscloud.apis

import com.renreria.mate.numbuscloud.models.MetadataStatus
import com.renreria.mate.numbuscloud.models.TagStatus
import com.renreria.mate.numbuscloud.models.TagSyncInfo

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.PUT
import retrofit2.http.Path

interface NimbusTagApi {
    @PUT("tag")
    suspend fun addTag(@Body tagSyncInfo: TagSyncInfo): MetadataStatus

    @PATCH("tag/{tag-id}")
    suspend fun updateTag(@Path("tag-id") tagId: String,
                          @Body tagSyncInfo: TagSyncInfo): MetadataStatus

    @PATCH("tag/{tag-id}/documents")
    suspend fun addDocumentsToTag(@Path("tag-id") tagId: String,
                          @Body documentIds: List<String>): MetadataStatus

    /* Same request but with a list in the body */
    @HTTP(method = "DELETE", path = "tag/{tag-id}/documents", hasBody = true)
    suspend fun removeDocumentsToTag(@Path("tag-id") tagId: String,
                                     @Body documentIds: List<String>): MetadataStatus

    @DELETE("tag/{id}")
    suspend fun deleteTag(@Path("id") tagId: String): MetadataStatus

    @GET("tag")
    suspend fun getTags(): List<TagStatus>
}
