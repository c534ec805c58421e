package com.renreria.mate.cloud.sync

import android.util.Base64
import com.renreria.cloud.models.Node
import com.renreria.cloud.models.Payload
import com.renreria.ink.serialization.InkEncoder
import com.renreria.mate.cloud.manager.Layer
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.manager.Page
import com.renreria.mate.cloud.manager.Stroke
import com.renreria.mate.model.StrokeSerializer
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.models.Will2Document
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.util.OrientationUtils
import com.renreria.mate.util.StrokeUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Each layer becomes one Base64 string of its encoded strokes; a note with null layers sends an
 * empty ink list.
 */
fun Note.toWill2Doc(): Will2Document {
    return Will2Document(
            title,
            page.layers.encodeLayers(),
            language,
            page.createBoundingBoxString(),
            page.createTransformationString(),
            templateId,
            isTemplateFlipped,
            creationDate,
            lastModifiedDate
    )
}

/**
 * hasThumbnail is true only when a non-zero timestamp is passed, so the default of 0 marks the
 * document as having no thumbnail.
 */
fun Note.toDocInfo(modificationTimestamp: Long = 0): DocumentSyncInfo {
    return DocumentSyncInfo(
            identifier,
            nimbusId,
            nimbusVersion,
            hasThumbnail = modificationTimestamp != 0L,
            isLocalPages = hasPages(),
            timestamp = modificationTimestamp
    )
}

/**
 * Builds a local [Note] from this document, taking the local id, cloud id and version
 * from [documentInfo].
 */
fun Will2Document.toNote(documentInfo: DocumentSyncInfo): Note {
    val orientation = Page.parseTransformationString(transform)
    val bb = Page.parseBoundingBoxString(boundingBox)

    // Landscape swaps the bounding box sides: a 1000 x 700 box in landscape gives a note 700 wide
    // and 1000 high.
    val width = if (OrientationUtils.isInLandscape(orientation)) bb.height() else bb.width()
    val height = if (OrientationUtils.isInLandscape(orientation)) bb.width() else bb.height()
    // Read here because inside apply below, templateId resolves to the Note's own property.
    val template = this.templateId

    return Note(
            this.created,
            orientation,
            width.toInt(),
            height.toInt(),
            MateConfiguration.appStream
    ).apply {

        // A new node is built only to carry the local id, copying over the existing attributes;
        // with no local id the constructor's node is kept.
        documentInfo.localId?.let { localId ->
            val newNode = Node(Payload(localId))
            newNode.attributes = node.attributes
            node = newNode
        }

        nimbusVersion = documentInfo.version
        nimbusId = documentInfo.cloudId
        templateId = template
        isTemplateFlipped = isTemplateFlipped
        language = this@toNote.locale
        title?.let {
            this.title = it
        }
        creationDate = this@toNote.created
        lastModifiedDate = this@toNote.modified

        // Strokes already decoded by withDecodedInk are reused; otherwise the Base64 ink strings
        // are decoded now.
        val inkAux = this@toNote.decodedInk
        layers = if (inkAux is List<*>) {
            inkAux.map { Layer(this, it as List<Stroke>, creationDate) }
        } else {
            this@toNote.ink.decodeLayers(this)
        }
    }
}

/**
 * Decodes every ink string up front, giving one stroke list per layer in the same order as ink.
 */
fun Will2Document.withDecodedInk(): Will2Document {
    val inkDecoded = this.ink.map {
        deserializeStrokes(Base64.decode(it, Base64.NO_WRAP))
    }

    return this.copy(decodedInk = inkDecoded)
}

private fun Page.createBoundingBoxString(): String {
    return Page.createBoundingBoxString(this.orientation, this.widthDP, this.heightDP)
}

private fun Page.createTransformationString(): String {
    return Page.createTransformationString(this.orientation, this.widthDP, this.heightDP)
}

private fun List<Layer>?.encodeLayers(): List<String> {
    return this
            ?.map { layer ->
                StrokeUtils.decodeStrokes(layer.strokes ?: emptyList())
                Base64.encodeToString(
                        (layer.strokes ?: emptyList()).serializeStrokes(),
                        Base64.NO_WRAP
                )
            } ?: emptyList()
}

private fun List<String>.decodeLayers(note: Note): List<Layer> {
    return this.map { inkMock ->
        Layer(
                note,
                deserializeStrokes(
                        Base64.decode(inkMock, Base64.NO_WRAP)
                ),
                note.creationDate
        )
    }
}

/**
 * All strokes share one encoder with encoding version 2, so a layer turns into a single byte blob.
 */
private fun List<Stroke>.serializeStrokes(): ByteArray {
    val encoder = InkEncoder()
    forEach { stroke ->
        encoder.encodePath(
                2, // encoding version
                stroke.points,
                stroke.size,
                stroke.stride,
                stroke.width,
                stroke.color,
                stroke.startValue,
                stroke.endValue,
                stroke.blendMode,
                stroke.paintIndex,
                stroke.strokeSeed,
                stroke.hasSeed()
        )
    }
    encoder.encodedData.let { byteBuffer ->
        return ByteArray(encoder.encodedDataSizeInBytes).also {
            // With no strokes the array stays empty and the buffer is never read.
            if (encoder.encodedDataSizeInBytes > 0) {
                // Rewinds so the copy starts at the first encoded byte, wherever the encoder left
                // the position.
                byteBuffer.position(0)
                byteBuffer.get(it)
            }
        }
    }
}

private fun deserializeStrokes(strokesData: ByteArray): List<Stroke> {

    // The bytes are copied into a direct little-endian buffer, then rewound so the deserializer
    // reads from the start.
    val pathBuffer = ByteBuffer.allocateDirect(strokesData.size).order(ByteOrder.LITTLE_ENDIAN)
    pathBuffer.put(strokesData)
    pathBuffer.position(0)

    val decodedStrokes = StrokeSerializer().deserialize(pathBuffer, null, null)
    return decodedStrokes
}
