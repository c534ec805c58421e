package com.bravetec.montblanchub.recognition.certificate

/**
 * The recognition engine's certificate. No key is held here, so the engine refuses it.
 */
object IInkCertificate {
    fun getBytes(): ByteArray = ByteArray(0)
}
