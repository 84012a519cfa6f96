package app.player.report

import org.json.JSONObject

/**
 * A feedback report as the report API takes it: the playback it is about, the viewer's
 * credentials for it and the feedback itself. Each part's toString is its JSON.
 */
data class ReportFeedback(val label: String, val feedback: String) {
    fun toJson(): JSONObject = JSONObject().put("label", label).put("feedback", feedback)

    override fun toString() = toJson().toString()
}

data class ReportAuth(val otp: String, val playbackInfo: String) {
    fun toJson(): JSONObject = JSONObject().put("otp", otp).put("playbackInfo", playbackInfo)

    override fun toString() = toJson().toString()
}

data class ReportPayload(val playbackInfo: String, val auth: ReportAuth, val feedback: ReportFeedback) {
    /**
     * The parts go in as nested JSON objects rather than their toString text, so they are not
     * quoted strings inside the payload.
     */
    override fun toString() = JSONObject()
        .put("playbackInfo", playbackInfo)
        .put("auth", auth.toJson())
        .put("feedback", feedback.toJson())
        .toString()
}
