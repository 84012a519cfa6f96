package app.player.feedback

import app.player.R

/**
 * The reasons a viewer can give in the feedback dialog, in the order the picker shows them.
 */
object FeedbackReasons {
    /**
     * Reordering this list reorders the picker, since the picker shows reasons in list order.
     */
    val ids = listOf(
        R.string.feedback_reason_not_playing,
        R.string.feedback_reason_buffering,
        R.string.feedback_reason_quality,
        R.string.feedback_reason_audio,
        R.string.feedback_reason_captions,
        R.string.feedback_reason_other
    )
}
