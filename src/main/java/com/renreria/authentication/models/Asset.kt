package com.renreria.authentication.models

import org.json.JSONException
import org.json.JSONObject

/**
 * Class which represent an asset which could be registered in the backend services.
 * When building an asset, the optional field issuer will be automatically set to ISSUER_PLAY_STORE.
 */
class Asset private constructor(type: Type) {

    enum class Type {
        ORDER,
        SMARTPAD,
        PROPERTY
    }

    /**
     * asset holds subject and payload by reference, so later puts into them appear in asset
     * without being inserted again.
     */
    private lateinit var asset: JSONObject
    private lateinit var subject: JSONObject
    private lateinit var payload: JSONObject

    /**
     * subject and payload must be created before asset is built, because asset stores these exact
     * instances.
     */
    private fun initAsset() {
        subject = JSONObject()
        payload = JSONObject()
        asset = JSONObject()
        try {
            asset.put(ASSET_SUBJECT_KEY, subject)
            asset.put(ASSET_PAYLOAD_KEY, payload)
        } catch (e: JSONException) {
            // A failed put is only logged, and the object keeps going without that entry.
            e.printStackTrace()
        }

    }

    /**
     * The type is stored as the lowercase enum name, for example SMARTPAD becomes "smartpad".
     * setAssetType overwrites the same key.
     */
    init {
        initAsset()
        setType(type.toString().toLowerCase())
    }

    /**
     * Returns null when issuer was never set, because get throws JSONException for a missing key.
     * build relies on this to apply the default.
     */
    private fun getPayloadIssuer(): String? {
        try {
            return payload.get(PAYLOAD_ISSUER_KEY).toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return null
    }

    private fun setPayloadIssuer(payloadIssuer: String) {
        try {
            payload.put(PAYLOAD_ISSUER_KEY, payloadIssuer)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setUuid(subjectUuid: String) {
        try {
            subject.put(SUBJECT_UUID_KEY, subjectUuid)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Writes the same asset_id key as setAssetId, so whichever of the two is called last wins.
     */
    private fun setPayloadId(payloadId: String) {
        try {
            payload.put(PAYLOAD_ASSET_ID_KEY, payloadId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setIssuedId(issuedId: String) {
        try {
            payload.put(PAYLOAD_ISSUED_ASSET_ID_KEY, issuedId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setType(type: String) {
        try {
            payload.put(PAYLOAD_ASSET_TYPE, type)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Stored unconverted, so the unit is whatever the caller passes.
     */
    private fun setExpirationDate(expirationDate: Long) {
        try {
            payload.put(PAYLOAD_EXPIRATION_DATE_KEY, expirationDate)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setCreationDate(creationDate: Long) {
        try {
            payload.put(PAYLOAD_CREATION_DATE_KEY, creationDate)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setReceipt(receipt: String) {
        try {
            payload.put(PAYLOAD_RECEIPT_KEY, receipt)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setAssetId(assetId: String) {
        try {
            payload.put(PAYLOAD_ASSET_ID_KEY, assetId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setValue(value: String) {
        try {
            payload.put(PAYLOAD_ASSET_VALUE, value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Returns the live backing object, so changes to it alter this Asset.
     */
    internal fun asJson(): JSONObject {
        return asset
    }

    override fun toString(): String {
        try {
            // Pretty-prints with 4-space indentation, and falls back to compact output if that
            // fails.
            return asset.toString(4)
        } catch (e: JSONException) {
            e.printStackTrace()
            return asset.toString()
        }

    }

    /**
     * The builder owns a single Asset from construction, and build returns that same instance.
     * Setters called after build still change it.
     */
    class Builder(type: Type) {

        private val asset: Asset = Asset(type)

        /**
         * Sets the value of the asset, useful when the asset is product property.
         * @param value the value of the asset.
         * @return the current builder.
         */
        fun setAssetValue(value: String): Builder {
            this.asset.setValue(value)
            return this
        }

        /**
         * Sets the asset uuid, mandatory field.
         * @param uuid the asset uuid.
         * @return the current builder.
         */
        fun setUuid(uuid: String): Builder {
            this.asset.setUuid(uuid)
            return this
        }

        /**
         * Sets the asset payload id, mandatory field.
         * @param payloadId the asset payload id.
         * @return the current builder.
         */
        fun setPayloadId(payloadId: String): Builder {
            this.asset.setPayloadId(payloadId)
            return this
        }

        /**
         * Sets the verifiable asset type. Mandatory field.
         * @return the current builder.
         */
        fun setAssetType(assetType: Type): Builder {
            // Overwrites the type given to the Builder constructor.
            this.asset.setType(assetType.toString().toLowerCase())
            return this
        }

        /**
         * Sets the asset issuer, optional field.
         * This corresponds with the place where the asset was bought. The value is set to ISSUER_PLAY_STORE by default.
         * @param issuer the asset issuer.
         * @return the current builder.
         */
        fun setIssuer(issuer: String): Builder {
            this.asset.setPayloadIssuer(issuer)
            return this
        }

        /**
         * Sets the issued asset id, mandatory field.
         * @param issuedAssetId the issued asset id.
         * @return the current builder.
         */
        fun setIssuedAssetId(issuedAssetId: String): Builder {
            this.asset.setIssuedId(issuedAssetId)
            return this
        }

        /**
         * Sets the asset id, mandatory field.
         * @param assetId the asset id.
         * @return the current builder.
         */
        fun setAssetId(assetId: String): Builder {
            this.asset.setAssetId(assetId)
            return this
        }

        /**
         * Sets the asset creation date in seconds.
         * @param dateInSeconds the asset creation date in seconds.
         * @return the current builder.
         */
        fun setCreationDate(dateInSeconds: Long): Builder {
            this.asset.setCreationDate(dateInSeconds)
            return this
        }

        /**
         * Sets the asset expiration date in milliseconds.
         * @param dateInMillis the asset expiration date in milliseconds.
         * @return the current builder.
         */
        fun setExpirationDate(dateInMillis: Long): Builder {
            this.asset.setExpirationDate(dateInMillis)
            return this
        }

        /**
         * Sets the payload receipt, optional field.
         * @param receipt the payload receipt.
         * @return the current builder.
         */
        fun setReceipt(receipt: String): Builder {
            this.asset.setReceipt(receipt)
            return this
        }

        /**
         * Builds the asset object which can be verified in the server.
         * @return the asset object.
         */
        fun build(): Asset {
            // The default applies only if setIssuer was never called, so an explicit issuer is
            // kept. Calling build again does not change the issuer.
            if (asset.getPayloadIssuer() == null) {
                asset.setPayloadIssuer(ISSUER_PLAY_STORE)
            }

            return asset
        }
    }

    /**
     * The body has the shape
     * {"subject":{"uuid":…},"payload":{"asset_type":"order","issuer":"playstore","asset_id":…,…}}.
     */
    companion object {
        private val ASSET_SUBJECT_KEY = "subject"
        private val ASSET_PAYLOAD_KEY = "payload"

        private val SUBJECT_UUID_KEY = "uuid"

        private val PAYLOAD_ASSET_ID_KEY = "asset_id"
        private val PAYLOAD_ISSUER_KEY = "issuer"
        private val PAYLOAD_ASSET_TYPE = "asset_type"

        private val PAYLOAD_ISSUED_ASSET_ID_KEY = "issued_asset_id"
        private val PAYLOAD_CREATION_DATE_KEY = "creation_date"
        private val PAYLOAD_EXPIRATION_DATE_KEY = "expiration_date"
        private val PAYLOAD_RECEIPT_KEY = "receipt"

        private val PAYLOAD_ASSET_VALUE = "asset_value"

        /**
         * Issuer which represent the application. Can be used on assets created by the application.
         */
        const val ISSUER_APPLICATION = "inkspace_app"

        /**
         * Issuer which represent the play store. Will be marked by default on the asset created from the Builder.
         */
        const val ISSUER_PLAY_STORE = "playstore"

        private const val TYPE_ORDER = "order"
        private const val TYPE_SMART_PAD = "smartpad"
        private const val TYPE_PROPERTY = "property"
    }
}
