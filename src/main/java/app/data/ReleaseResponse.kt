/*
 * Holds a release record read by Gson, mapping snake_case JSON keys onto these fields, and any
 * field may be null.
 */
package app.data

import com.google.gson.annotations.SerializedName

data class ReleaseResponse(
    @SerializedName("version_code") val versionCode: Int?,
    @SerializedName("version_name") val versionName: String?,
    @SerializedName("apk_name") val apkName: String?,
    @SerializedName("apk_url") val apkUrl: String?,
    @SerializedName("description") val description: String?
)
