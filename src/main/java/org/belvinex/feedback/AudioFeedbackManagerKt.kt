@file:JvmName("AudioFeedbackManagerKt")

package org.belvinex.feedback

import android.content.Context

/**
 * Extension function pour faciliter l'utilisation
 */
fun Context.createAudioFeedback() = AudioFeedbackBuilder(this)
