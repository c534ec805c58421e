/*
 * Gson maps a stored document's JSON onto this record: ink comes as a list of strings, bounding
 * box and transform as single strings, and created and modified as Long values.
 */
package com.renreria.mate.numbuscloud.models

import com.google.gson.annotations.SerializedName

/**
 * decodedInk is a JVM transient field, so Gson with default settings neither writes nor reads it.
 */
data class Will2Document(
        @SerializedName("title")
        val title:String?,
        @SerializedName("ink")
        val ink:List<String>,
        @SerializedName("locale")
        val locale:String,
        @SerializedName("boundingBox")
        val boundingBox:String,
        @SerializedName("transform")
        val transform:String,
        @SerializedName("templateId")
        val templateId:String?,
        @SerializedName("isTemplateFlipped")
        val isTemplateFlipped:Boolean,
        @SerializedName("created")
        val created:Long,
        @SerializedName("modified")
        val modified:Long,
        @Transient
        val decodedInk:Any? = null
)
