/*
 * Chooses which media decoders the player may use, starting from the platform's full list for the
 * MIME type and narrowing it by rules checked in order. On API 23 and lower, or when
 * AppSettings.isSoftDecode() is on, only software decoders are offered if any exist. With soft
 * decoding off, audio prefers hardware decoders. HEVC without secure or tunneling needs is then
 * narrowed to one named decoder when that decoder is present.
 */
package app.ui

import android.os.Build

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

class CodecPreferenceSelector : MediaCodecSelector {
    
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean
    ): List<MediaCodecInfo> {
        val defaultDecoders = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        
        // An empty filtered list falls through to the next rule, so a device with only hardware
        // decoders still gets them.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            val softwareDecoders = defaultDecoders.filter { !it.hardwareAccelerated }
            if (softwareDecoders.isNotEmpty()) {
                return softwareDecoders.toList()
            }
        }
        
        if (AppSettings.isSoftDecode()) {
            val softwareDecoders = defaultDecoders.filter { !it.hardwareAccelerated }
            if (softwareDecoders.isNotEmpty()) {
                return softwareDecoders.toList()
            }
        } else {
            // 音频优先使用硬件解码器，其次使用软件解码器
            if (mimeType.startsWith("audio/")) {
                val hardwareDecoders = defaultDecoders.filter { it.hardwareAccelerated }
                if (hardwareDecoders.isNotEmpty()) {
                    return hardwareDecoders.toList()
                }

                val softwareDecoders = defaultDecoders.filter { !it.hardwareAccelerated }
                if (softwareDecoders.isNotEmpty()) {
                    return softwareDecoders.toList()
                }
            }
        }
        
        // This is reached only when no earlier rule returned. If "c2.android.hevc.decoder" is
        // missing, the unchanged list is returned.
        if (mimeType == "video/hevc" && !requiresSecureDecoder && !requiresTunnelingDecoder) {
            // For HEVC video, prefer the c2.android.hevc.decoder codec
            if (defaultDecoders.isNotEmpty()) {
                val primaryDecoder = defaultDecoders.firstOrNull { it.name == "c2.android.hevc.decoder" }
                if (primaryDecoder != null) {
                    return listOf(primaryDecoder)
                }
                return defaultDecoders
            }
        }
        return defaultDecoders
    }
}
