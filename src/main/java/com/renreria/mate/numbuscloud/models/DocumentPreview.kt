/*
 * Gson-mapped document metadata: timestamps, locale, title, preview and thumbnail URLs, temporary
 * links and version counters; only documentId and temporaryWill2JsonLink have no defaults.
 */
package com.renreria.mate.numbuscloud.models

import com.google.gson.annotations.SerializedName

/**
 * With no no-arg constructor, Gson creates instances without calling this one, so a missing key
 * leaves a String field null even when it is declared non-null.
 */
data class DocumentPreview constructor(
    @SerializedName("created")
    val created: String? = null,

    @SerializedName("documentId")
    val documentId: String,

    @SerializedName("documentLocale")
    val documentLocale: String? = null,

    @SerializedName("documentTitle")
    val documentTitle: String? = null,

    @SerializedName("lastUploadDate")
    val lastUploadDate: String? = null,

    @SerializedName("modified")
    val modified: String? = null,

    @SerializedName("previewUrl")
    val previewUrl: String? = null,

    @SerializedName("temporaryOPCLink")
    val temporaryOPCLink: String? = null,

    @SerializedName("temporaryWill2Link")
    val temporaryWill2Link: String? = null,

    @SerializedName("temporaryWill2JsonLink")
    val temporaryWill2JsonLink: String,

    @SerializedName("thumbAndPreviewVersion")
    val thumbAndPreviewVersion: Int = 0,

    @SerializedName("thumbUrl")
    val thumbUrl: String? = null,

    @SerializedName("versionNumber")
    val versionNumber: Int = 0
)
