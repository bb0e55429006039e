package app.data

import com.google.gson.annotations.SerializedName

data class PlaybackSource(
    // 播放地址
    @SerializedName("url")
    var url: String,

    // 当前源推荐播放内核
    @SerializedName("playerType")
    var playerType: SourceType,

    // 可选：DRM 类型
    @SerializedName("drmType")
    var drmType: String? = null,

    // 可选：licenseKey
    @SerializedName("licenseKey")
    var licenseKey: String? = null,

    // 可选：MANIFEST 类型
    @SerializedName("manifestType")
    var manifestType: String? = null
) {
    // Only url and playerType are shown
    override fun toString(): String {
        // Printed or logged text never includes the licenseKey.
        return "UrisType(url='$url', playerType=$playerType)"
    }
}
