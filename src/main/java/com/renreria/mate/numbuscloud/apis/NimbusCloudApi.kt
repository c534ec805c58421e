/*
 * Declares the cloud backend as a Retrofit service. Each suspend method is one HTTP request: @Path
 * arguments fill the path placeholders, @Query arguments become query keys, @Body becomes the JSON
 * body, and the response is converted into the returned model. The calls cover directories,
 * will2-format documents, tags, migration records and error reports. Most directory and document
 * calls carry an applicationName query taken from the appStream argument. Adding and removing
 * document ids share a path and differ by verb: PATCH adds them, and a DELETE that carries a body
 * removes them.
 */
package com.renreria.mate.numbuscloud.apis

import com.renreria.mate.numbuscloud.models.DirectorySyncInfo
import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.models.DocumentStatus
import com.renreria.mate.numbuscloud.models.ErrorReport
import com.renreria.mate.numbuscloud.models.GetDirectoryStatus
import com.renreria.mate.numbuscloud.models.MetadataStatus
import com.renreria.mate.numbuscloud.models.MigrationRecord
import com.renreria.mate.numbuscloud.models.TagStatus
import com.renreria.mate.numbuscloud.models.TagSyncInfo
import com.renreria.mate.numbuscloud.models.Will2Document

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface NimbusCloudApi {
    @DELETE("directory/{directoryId}")
    suspend fun deleteDirectory(@Path("directoryId") directoryId: String,
                                @Query("applicationName") appStream: String) : MetadataStatus

    @PATCH("directory/{directoryId}")
    suspend fun updateDirectory(@Path("directoryId") directoryId: String,
                                @Query("applicationName") appStream: String,
                                @Body directorySyncInfo: DirectorySyncInfo) : MetadataStatus

    @GET("directory/{directoryId}")
    suspend fun getDirectory(@Path("directoryId") directoryId: String,
                             @Query("applicationName") appStream: String) : GetDirectoryStatus

    @GET("directory/{directoryId}/full")
    suspend fun getFullDirectory(@Path("directoryId") directoryId: String,
                             @Query("applicationName") appStream: String) : GetDirectoryStatus

    @PUT("directory")
    suspend fun addDirectory(@Query("applicationName") appStream: String,
                             @Query("legacyId") migrationSource: String? = null,
                             @Body directorySyncInfo: DirectorySyncInfo) : MetadataStatus

    @PATCH("directory/{directoryId}/documents")
    suspend fun addDocuments(@Path("directoryId") directoryId: String,
                             @Query("applicationName") appStream: String,
                             @Body documentIds: List<String>) : MetadataStatus

    /* Same request but with a list in the body */
    @HTTP(method = "DELETE", path = "directory/{directoryId}/documents", hasBody = true)
    suspend fun removeDocuments(@Path("directoryId") directoryId: String,
                                @Query("applicationName") appStream: String,
                                @Body documentIds: List<String>) : MetadataStatus
    /**
     * The force query flag takes its value from the revision argument. versionNumber, format and
     * force are all required, unlike the optional legacy ids elsewhere.
     */
    @PUT("document/{documentId}/will2")
    suspend fun updateDocument(@Path("documentId") documentId: String,
                               @Query("versionNumber") version: Int,
                               @Query("format") format: String,
                               @Query("force") revision: Boolean,
                               @Body will2Document: Will2Document): DocumentStatus

    /**
     * migrationSource (query legacyDocumentId) comes last and defaults to null, so callers may omit it and the query
     * parameter is then left out.
     */
    @POST("document")
    suspend fun addDocument(@Query("applicationName") appStream: String,
                            @Query("format") format: String,
                            @Body will2Document: Will2Document,
                            @Query("legacyDocumentId") migrationSource: String? = null) : DocumentStatus

    /**
     * Unlike the other document calls, deletion sends no applicationName, only the id in the path.
     */
    @DELETE("document/{documentId}")
    suspend fun deleteDocument(@Path("documentId") documentId: String): DocumentStatus

    /**
     * Returns DocumentPreview entries, not full Will2Document bodies.
     */
    @GET("document")
    suspend fun getAllDocument(@Query("applicationName") appStream: String) : List<DocumentPreview>

    /**
     * Tag calls take no applicationName; creation uses PUT on the collection path, with the tag
     * data as its only input.
     */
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

    @GET("migration-record")
    suspend fun getAllMigrationRecords(@Query("applicationName") appStream: String) : List<MigrationRecord>

    /**
     * Declares no result, so a successful response yields no model; failures still surface as
     * exceptions from the suspend call.
     */
    @POST("error-logger")
    suspend fun logMigrationError(@Body errorReport: ErrorReport)
}
