/*
 * Implements CloudStorage against a remote service through two clients. One client carries the
 * access token provider and handles documents, directories, tags, migration records and error
 * reports. The other is created without it and only fetches Will2 JSON from temporary links. Every
 * override runs its call or calls inside executeRetrofitCall, which wraps the returned value in a
 * successful CloudResult and turns HTTP, I/O and other exceptions into CloudError failures, while
 * coroutine cancellation is rethrown. Batch methods call the server one request at a time inside a
 * single wrapper, so the first failure ends the batch and discards the results already received,
 * though the earlier server changes stay in place.
 */
package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.apis.NimbusCloudApi
import com.renreria.mate.numbuscloud.apis.NimbusDownloadApi
import com.renreria.mate.numbuscloud.models.DirectorySyncInfo
import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.models.DocumentStatus
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.models.ErrorReport
import com.renreria.mate.numbuscloud.models.GetDirectoryStatus
import com.renreria.mate.numbuscloud.models.MetadataStatus
import com.renreria.mate.numbuscloud.models.MigrationRecord
import com.renreria.mate.numbuscloud.models.TagStatus
import com.renreria.mate.numbuscloud.models.TagSyncInfo
import com.renreria.mate.numbuscloud.models.Will2Document
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudError.ConnectionTimedOut
import com.renreria.mate.numbuscloud.result.CloudError.ServerError
import com.renreria.mate.numbuscloud.result.CloudResult
import com.renreria.nimbus.core.NimbusBaseClient
import com.renreria.nimbus.core.utils.AccessTokenProvider

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

import retrofit2.HttpException

/**
 * appStream scopes most requests and is also reported as the application name. appVersion is used
 * only in error reports. baseUrl is handed to NimbusBaseClient, which builds both clients.
 */
internal class NimbusCloudStorage(private val appStream: String,
                                  private val appVersion: String,
                                  private val baseUrl: String,
                                  private val accessTokenProvider: AccessTokenProvider) : NimbusBaseClient(baseUrl), CloudStorage {

    /**
     * Client for the metadata and document endpoints; it is built with the token provider so
     * requests can be authorised.
     */
    private val nimbusCloudApi = createClient(service = NimbusCloudApi::class.java, accessTokenProvider = accessTokenProvider)
    /**
     * Built without the token provider and used only to download Will2 JSON from the temporary
     * links found in document previews.
     */
    private val nimbusDownloadApi = createClient(service = NimbusDownloadApi::class.java)

    override suspend fun getMigrationRecords(): CloudResult<List<MigrationRecord>> {
        return executeRetrofitCall {
            nimbusCloudApi.getAllMigrationRecords(appStream = appStream)
        }
    }

    /**
     * legacyDocumentId is sent as the migration source, and the body is always uploaded in the
     * will2json format.
     */
    override suspend fun addDocument(documentInfo: DocumentSyncInfo, will2Document: Will2Document, legacyDocumentId: String?): CloudResult<DocumentStatus> {
        return executeRetrofitCall {
            nimbusCloudApi.addDocument(appStream = appStream,
                                  format = Format.WILL_2_JSON.format,
                                  will2Document = will2Document,
                                  migrationSource = legacyDocumentId)

        }
    }

    override suspend fun updateDocument(documentInfo: DocumentSyncInfo, will2Document: Will2Document, force: Boolean): CloudResult<DocumentStatus> {
        return executeRetrofitCall {
            // A null cloudId is sent as an empty id, and force is passed as the revision flag.
            nimbusCloudApi.updateDocument(documentId = documentInfo.cloudId ?: "",
                                     version = documentInfo.version,
                                     format = Format.WILL_2_JSON.format,
                                     revision = force,
                                     will2Document = will2Document)
        }
    }

    override suspend fun getDocumentsList(): CloudResult<List<DocumentPreview>> {
        return executeRetrofitCall {
            nimbusCloudApi.getAllDocument(appStream = appStream)
        }
    }

    override suspend fun deleteDocument(documentId: String): CloudResult<DocumentStatus> {
        return executeRetrofitCall {
            nimbusCloudApi.deleteDocument(documentId = documentId)
        }
    }

    /**
     * Each request's pages are converted to one Will2Document. The title is replaced by
     * displayName when that is non-null, so a request with displayName "Notes" uploads the title
     * "Notes" and a null keeps the converted title. The results come back in request order.
     */
    override suspend fun newDocuments(requests: List<NewDocumentRequest>): CloudResult<List<DocumentStatus>> {
        return executeRetrofitCall {
            requests.map {
                val will2Document = it.pages.toWill2Document()
                nimbusCloudApi.addDocument(appStream = appStream, format = Format.WILL_2_JSON.format,
                                           will2Document = will2Document.copy(title = it.displayName ?: will2Document.title))
            }
        }
    }

    override suspend fun updateDocuments(requests: List<UpdateDocumentRequest>): CloudResult<List<DocumentStatus>> {
        return executeRetrofitCall {
            // A batch carries no known version, so each update is forced.
            requests.map {
                nimbusCloudApi.updateDocument(documentId = it.cloudId, version = 0, format = Format.WILL_2_JSON.format,
                                              revision = true, will2Document = it.pages.toWill2Document())
            }
        }
    }

    override suspend fun loadNewDocuments(documentIds: List<String>): CloudResult<List<UpdateDocumentRequest>> {
        return executeRetrofitCall {
            // The whole document list is fetched once and indexed by documentId; if two previews
            // share an id, the later one wins. getValue throws for an id that is not in the list,
            // and the wrapper reports this as CloudError.Unknown, so one missing id fails the
            // whole batch.
            val previews = nimbusCloudApi.getAllDocument(appStream = appStream).associateBy { it.documentId }
            documentIds.map {
                // Each downloaded document becomes an update request holding a single page, keyed
                // by the requested id.
                UpdateDocumentRequest(it, listOf(nimbusDownloadApi.getWill2Document(will2JsonLink = previews.getValue(it).temporaryWill2JsonLink).toPage()))
            }
        }
    }

    override suspend fun deleteDocuments(documentIds: List<String>): CloudResult<List<DocumentStatus>> {
        return executeRetrofitCall {
            // The deletes run one after another; if the third of five fails, the first two stay
            // deleted and the caller gets only the failure.
            documentIds.map { nimbusCloudApi.deleteDocument(documentId = it) }
        }
    }

    override suspend fun addDirectory(directorySyncInfo: DirectorySyncInfo, legacyId: String, addLegacyId: Boolean): CloudResult<MetadataStatus> {
        return executeRetrofitCall {
            // The legacy id is sent only when addLegacyId is true; otherwise the migration source
            // is null.
            nimbusCloudApi.addDirectory(appStream = appStream, migrationSource = if (addLegacyId) legacyId else null, directorySyncInfo = directorySyncInfo)
        }
    }

    override suspend fun getDirectory(directoryId: String, full: Boolean): CloudResult<GetDirectoryStatus> {
        return executeRetrofitCall {
            // The full flag chooses between the full directory endpoint and the plain one; both
            // use the same id and app stream.
            if (full) {
                nimbusCloudApi.getFullDirectory(directoryId = directoryId, appStream = appStream)
            } else {
                nimbusCloudApi.getDirectory(directoryId = directoryId, appStream = appStream)
            }
        }
    }

    override suspend fun updateDirectory(directoryId: String, directorySyncInfo: DirectorySyncInfo): CloudResult<MetadataStatus> {
        return executeRetrofitCall {
            nimbusCloudApi.updateDirectory(directoryId = directoryId, appStream = appStream, directorySyncInfo = directorySyncInfo)
        }
    }

    override suspend fun deleteDirectory(directoryId: String): CloudResult<MetadataStatus> {
        return executeRetrofitCall {
            nimbusCloudApi.deleteDirectory(directoryId = directoryId, appStream = appStream)
        }
    }

    override suspend fun addDocumentsToGroup(directoryId: String, documentIds: List<String>): CloudResult<MetadataStatus> {
        return executeRetrofitCall {
            nimbusCloudApi.addDocuments(directoryId = directoryId, appStream = appStream, documentIds = documentIds)
        }
    }

    override suspend fun removeDocumentsFromGroup(directoryId: String, documentIds: List<String>): CloudResult<MetadataStatus> {
        return executeRetrofitCall {
            nimbusCloudApi.removeDocuments(directoryId = directoryId, appStream = appStream, documentIds = documentIds)
        }
    }

    override suspend fun getTags(): CloudResult<List<TagStatus>> {
        return executeRetrofitCall {
            nimbusCloudApi.getTags()
        }
    }

    override suspend fun addTag(tagSyncInfo: TagSyncInfo): CloudResult<MetadataStatus> {
        return executeRetrofitCall {
            nimbusCloudApi.addTag(tagSyncInfo = tagSyncInfo)
        }
    }

    override suspend fun updateTag(tagId: String, tagSyncInfo: TagSyncInfo): CloudResult<MetadataStatus> {
        return executeRetrofitCall {
            nimbusCloudApi.updateTag(tagId = tagId, tagSyncInfo = tagSyncInfo)
        }
    }

    override suspend fun updateTagName(tagId: String, tagName: String): CloudResult<MetadataStatus> {
        return executeRetrofitCall {
            // Reuses the tag update endpoint, building a TagSyncInfo from the new name alone.
            nimbusCloudApi.updateTag(tagId = tagId, tagSyncInfo = TagSyncInfo(name = tagName))
        }
    }

    override suspend fun addDocumentsToTag(tagId: String, documentIds: List<String>): CloudResult<MetadataStatus> {
        return executeRetrofitCall {
            nimbusCloudApi.addDocumentsToTag(tagId = tagId, documentIds = documentIds)
        }
    }

    override suspend fun deleteTag(tagId: String): CloudResult<MetadataStatus> {
        return executeRetrofitCall {
            nimbusCloudApi.deleteTag(tagId = tagId)
        }
    }

    override suspend fun removeDocumentsFromTag(tagId: String, documentIds: List<String>): CloudResult<MetadataStatus> {
        return executeRetrofitCall {
            // Sends the same tag id and document id list as addDocumentsToTag, but to the removal
            // call.
            nimbusCloudApi.removeDocumentsToTag(tagId = tagId, documentIds = documentIds)
        }
    }

    override suspend fun getWill2Document(will2JsonLink: String): CloudResult<Will2Document> {
        return executeRetrofitCall {
            // Uses the client without the token provider, so the link must be reachable as given.
            nimbusDownloadApi.getWill2Document(will2JsonLink = will2JsonLink)
        }
    }

    override suspend fun logMigrationError(errorCode: Int, description: String, stackTrace: String?): CloudResult<Unit> {
        // The report is built outside the wrapper, so only the send is mapped to a CloudResult.
        // The platform is fixed and the app identity comes from the constructor.
        val errorReport = ErrorReport(errorCode = errorCode, description = description, stackTrace = stackTrace, applicationName = appStream, applicationVersion = appVersion, platform = "Android")
        return executeRetrofitCall {
            nimbusCloudApi.logMigrationError(errorReport = errorReport)
        }
    }

    /**
     * Runs the given API call and wraps its outcome, mapping HTTP and I/O failures to [CloudError]s.
     */
    private suspend fun <T : Any> executeRetrofitCall(call: suspend () -> T): CloudResult<T> {
        // HttpException is caught before the general Exception branch, so status codes are mapped
        // before anything else can claim the error.
        return try {
            val result = call.invoke()
            CloudResult.success(result)
        } catch (e: HttpException) {
            // Known status codes map to specific ServerError types. Any other code, for example
            // 403, becomes HttpError carrying that code and the message.
            val error = when (e.code()) {
                CloudError.ERROR_CODE_BAD_REQUEST -> {
                    val errorBody = e.response()?.errorBody()
                    // The error body is read in full and the reader is closed by use. When there
                    // is no response or no body, the text falls back to "{}".
                    val errorText = errorBody?.charStream()?.use { reader ->
                        reader.readText()
                    } ?: "{}"
                    ServerError.BadRequest(errorText, message = e.message)

                }
                // Unauthorized carries no message, unlike the other server errors.
                CloudError.ERROR_CODE_UNAUTHORIZED -> ServerError.Unauthorized
                CloudError.ERROR_CODE_NOT_FOUND -> ServerError.NotFound(e.message)
                CloudError.ERROR_CODE_INTERNAL_SERVER_ERROR -> ServerError.InternalServerError(e.message)
                else -> ServerError.HttpError(e.code(), e.message)

            }
            (CloudResult.failure(error))

        } catch (e: IOException) {
            // Every IOException is reported as ConnectionTimedOut, whatever its actual cause.
            CloudResult.failure(ConnectionTimedOut)
        } catch (e: CancellationException) {
            // Cancellation must reach the coroutine machinery. Without this branch the Exception
            // branch below would turn it into a failure result, and the cancelled caller would
            // carry on.
            throw e
        } catch (e: Exception) {
            println(e.printStackTrace())
            // Any other exception, including the one getValue throws in loadNewDocuments, is kept
            // inside CloudError.Unknown.
            CloudResult.failure(CloudError.Unknown(e))
        }
    }

    /**
     * Each entry's string is what is sent as the format parameter; the calls in this class use
     * only WILL_2_JSON.
     */
    enum class Format(val format: String) {
        WILL_3("renreria_document"),
        WILL_2("will2"),
        WILL_2_JSON("will2json")
    }

}
