/*
 * Provides the base player control view, which only stores a params generator, along with small
 * adapters that turn player, caption and LiveData events into view updates or logging. Track
 * wrappers let an options sheet show tracks by label and match them by key. Caption results either
 * fill a caption list or replace it with a localized error message.
 */
package com.ralronia.aegis.ui.view.internal

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import A6.CaptionListener
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import kotlin.jvm.internal.FunctionAdapter
import params.VdoParamsGenerator
import res.R.string as StringRes
import v6.Track
import app.vdo.util.PlayerUtils

open class VdoPlayerBaseControlView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  private var vdoParamsGenerator: VdoParamsGenerator? = null

  open fun setVdoParamsGenerator(generator: VdoParamsGenerator?) {
    vdoParamsGenerator = generator
  }

  /**
   * Wraps a lambda as a LiveData observer. Equality and hash follow the wrapped function, so two
   * wrappers around the same lambda count as the same observer when one is removed.
   */
  private class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>,
    FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: Any?) {
      function(value)
    }

    override fun equals(other: Any?): Boolean {
      if (other !is Observer<*> || other !is FunctionAdapter) return false
      return getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
      return getFunctionDelegate().hashCode()
    }
  }

  /** A track as an options sheet lists it: shown by its label, equal when its track is. */
  class TrackHolder(val track: Track) {
    override fun toString(): String = track.label ?: ""

    override fun equals(other: Any?) = other is TrackHolder && other.track.key == track.key

    override fun hashCode() = track.key.hashCode()
  }

}

private class PlayerEventListener : Player.Listener {

  override fun onPlayerError(error: PlaybackException) {
    error.printStackTrace()
  }
}

private class CaptionLoadCallback(
  private val textView: AppCompatTextView,
  private val adapter: CaptionAdapter,
  private val control: VdoPlayerBaseControlView
) : CaptionListener {
  override fun onLoaded(captions: List<*>) {
    // On success the message view is hidden and the adapter gets the caption list.
    textView.visibility = View.GONE
    adapter.updateCaptions(captions)
  }

  /**
   * Each known error makes the message view visible and sets text from PlayerUtils, which gets the
   * error name and a string resource; a null or any other error leaves the view visible but empty.
   */
  override fun onError(error: CaptionListener.CaptionError?) {
    textView.visibility = View.VISIBLE
    val context = control.context
    when (error) {
      CaptionListener.CaptionError.CAPTION_NOT_SELECTED -> textView.text =
        PlayerUtils.getLocalizedString(context, "CAPTION_NOT_SELECTED", StringRes.captions_not_selected)

      CaptionListener.CaptionError.INVALID_FILE_URL -> textView.text =
        PlayerUtils.getLocalizedString(context, "INVALID_FILE_URL", StringRes.caption_url_invalid)

      CaptionListener.CaptionError.NETWORK_ERROR -> textView.text =
        PlayerUtils.getLocalizedString(context, "NETWORK_ERROR", StringRes.caption_network_error)


      CaptionListener.CaptionError.UNABLE_TO_PARSE_CAPTION_FILE -> textView.text =
        PlayerUtils.getLocalizedString(
          context,
          "UNABLE_TO_PARSE_CAPTION_FILE", StringRes.caption_url_cannot_parse
        )

      else -> textView.text = ""
    }
  }
}
