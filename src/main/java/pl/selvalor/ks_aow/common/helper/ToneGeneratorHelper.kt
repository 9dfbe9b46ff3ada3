/*
 * Plays one-second alert tones at maximum volume on the music stream. Each call creates its own
 * generator and posts its release to the main thread, so the methods share no state.
 */
package pl.selvalor.ks_aow.common.helper

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

class ToneGeneratorHelper {

    fun startWarrningTone(){
        // The tone stops after 1000 ms, and the generator is released then.
        val tg = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        tg.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE,1000)
        Handler(Looper.getMainLooper()).postDelayed({ tg.release() }, 1000L)

    }

    /**
     * Same lifecycle as the warning tone, with a different tone type.
     */
    fun startErrorTone(){
        val tg = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        tg.startTone(ToneGenerator.TONE_SUP_ERROR,1000)
        Handler(Looper.getMainLooper()).postDelayed({ tg.release() }, 1000L)

    }

}
