/*
 * Enriches the cloud service's semantic analysis of a document with data from Wikipedia pages. The
 * cloud service returns entities through a listener, and their distinct labels go to a Wikipedia
 * API in batches on IO threads. The collected responses are matched back to entities by lowercased
 * title or redirect, and entities with no matching page are dropped. The caller's listener gets
 * either the enriched list or one failure. One lazily created instance is shared through the
 * companion object.
 */
package com.renreria.mate.cloud.semantic

import android.content.Context
import com.renreria.mate.R
import com.renreria.mate.cloud.CloudService
import com.renreria.mate.cloud.CloudServiceProvider
import com.renreria.mate.cloud.NetworkError
import com.renreria.mate.cloud.model.SemanticEntity
import com.renreria.mate.preferences.MateConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The private constructor means instances come only from getInstance.
 */
class SemanticService private constructor(context: Context) {
    private val cloudService: CloudService = CloudServiceProvider.getCloudService(context)

    internal val wikiApi: WikipediaApi by lazy { createWikiApi() }
    /**
     * Read once at construction and sent as a string with every title request as the thumbnail
     * size.
     */
    internal val thumbSize = context.resources.getDimensionPixelSize(R.dimen.semantic_details_image_width)

    companion object {
        // Titles per Wikipedia request. For example, 45 distinct labels become three requests of
        // 20, 20 and 5 titles.
        private const val MAX_TITLES_COUNT = 20

        @Volatile
        private var INSTANCE: SemanticService? = null

        @JvmStatic
        fun getInstance(context: Context): SemanticService = INSTANCE ?: synchronized(this) {
            // The second null check runs inside the lock, so two threads that both missed the
            // volatile read do not each build an instance.
            INSTANCE ?: SemanticService(context).also { INSTANCE = it }
        }
    }

    //region Public
    fun requestSemanticAnalysis(languageKey: String, documentId: String?, listener: CloudService.SemanticAnalysisListener) {
        if (documentId != null) {
            cloudService.requestSemanticAnalysis(languageKey, documentId, object : CloudService.SemanticAnalysisListener {
                override fun onAnalysisSuccess(semanticResults: List<SemanticEntity>?) {
                    // A null or empty result goes straight to the caller without any Wikipedia
                    // lookup.
                    if (semanticResults.isNullOrEmpty()) {
                        listener.onAnalysisSuccess(semanticResults)
                    } else {
                        // Keeps the part before the first underscore, so "en_US" becomes "en". A
                        // key without an underscore is used whole.
                        val s = languageKey.split('_').first()
                        requestWikiTitles(s, semanticResults, listener)
                    }
                }

                override fun onFailure(error: NetworkError?) {
                    listener.onFailure(error)
                }
            })
        } else {
            // Without a document id the cloud service is never called and the caller gets the
            // UNKNOWN error.
            listener.onFailure(NetworkError.fromErrorCode(NetworkError.UNKNOWN.errorCode))
        }
    }
    //endregion


    //region  Private
    private fun requestWikiTitles(
            langCode: String,
            semanticResults: List<SemanticEntity>,
            listener: CloudService.SemanticAnalysisListener
    ) {
        // The coroutine runs on Main, so the listener callbacks below run on the main thread while
        // only the requests move to IO.
        GlobalScope.launch(Dispatchers.Main) {
            // Null labels are skipped and duplicates removed before batching, so each title is
            // requested once.
            val deferreds = semanticResults
                    .asSequence()
                    .mapNotNull { it.label }
                    .distinct()
                    .chunked(MAX_TITLES_COUNT)
                    .map {
                        async(Dispatchers.IO) {
                            val params = it.joinToString(separator = "|") { title -> title }
                            // runCatching turns an exception from the call into a failed Result,
                            // so await returns it instead of throwing.
                            runCatching { wikiApi.getTitlesInfo(langCode, params, thumbSize.toString()) }
                        }
                    }
                    .toList()
            val responsesResults = mutableListOf<Result<Response<WikiResponse>>>()
            // Results are awaited in batch order.
            for (deferred in deferreds) {
                responsesResults.add(deferred.await())
            }
            handleWikiResponses(responsesResults, semanticResults, listener)
        }
    }

    internal fun handleWikiResponses(
            responsesResults: List<Result<Response<WikiResponse>>>,
            semanticResults: List<SemanticEntity>,
            listener: CloudService.SemanticAnalysisListener
    ) {
        when {
            // One successful batch is enough. Responses without a parsed body add no pages or
            // redirects.
            responsesResults.any { it.getOrNull()?.isSuccessful == true } -> {
                val pages = responsesResults.flatMap { it.getOrNull()?.body()?.query?.pages?.values ?: emptyList() }
                val redirects = responsesResults.flatMap { it.getOrNull()?.body()?.query?.redirects ?: emptyList() }
                handleOnWikiSuccess(pages, redirects, semanticResults, listener)
            }
            // With no successful response, any exception is reported as a timeout, whatever its
            // cause.
            responsesResults.any { it.isFailure } -> listener.onFailure(NetworkError.CONNECTION_TIMED_OUT)
            else -> {
                // Here every response arrived but none succeeded, so the first one's HTTP code
                // picks the error.
                val result = responsesResults.first { it.getOrNull()?.isSuccessful == false }
                listener.onFailure(NetworkError.fromErrorCode(result.getOrNull()?.code() ?: 0))
            }
        }

    }

    private fun handleOnWikiSuccess(
            resultPages: List<WikiResponse.Query.Page>,
            redirects: List<WikiResponse.Query.Redirect>,
            semanticResults: List<SemanticEntity>,
            listener: CloudService.SemanticAnalysisListener
    ) {
        // Titles are lowercased on both sides so matching ignores case. When two pages share a
        // lowercased title, toMap keeps the later one. A label that redirects finds the page
        // under the title it leads to.
        val wikiPages: Map<String?, WikiResponse.Query.Page> = resultPages.map { it.title?.toLowerCase() to it }.toMap()
        // Maps a lowercased source title to the lowercased title it redirects to.
        val redirectTitles = redirects.map { it.from?.toLowerCase() to it.to?.toLowerCase() }.toMap()
        listener.onAnalysisSuccess(
                semanticResults.mapNotNull { srItem ->
                    val s = srItem.label?.toLowerCase()
                    // A direct title match wins. Otherwise the label is looked up through its
                    // redirect target.
                    val wResultItem = wikiPages[s] ?: wikiPages[redirectTitles[s]]
                    // The entity's label is replaced by the page's own title.
                    wResultItem?.let { page ->
                        srItem.copy(
                                abstractText = page.extract,
                                image = page.original?.source,
                                label = page.title,
                                url = page.fullurl,
                                thumbnail = page.thumbnail?.source
                        )
                    }
                })
    }

    private fun createWikiApi(): WikipediaApi {
        // The interceptor passes every request URL through MateConfiguration.serverUrl before
        // sending, so the Wikipedia base URL is only the starting point.
        return Retrofit.Builder()
                .baseUrl("https://wikipedia.org/w/").client(OkHttpClient.Builder()
                    .addInterceptor { it.proceed(it.request().newBuilder().url(MateConfiguration.serverUrl(it.request().url.toString())).build()) }.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WikipediaApi::class.java)
    }
    //endregion
}
