/*
 * Holds the captions shown in a list; updateCaptions replaces them all and rebinds every row. Each
 * row shows the start time in whole seconds, formatted by PlayerUtils, then the text, and a tap
 * passes that row's caption to onCaptionClicked.
 */
package com.ralronia.aegis.ui.view.internal

import A6.CaptionTrackSelection
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.vdo.util.PlayerUtils
import res.R

/**
 * Lists captions with their start times; a tap hands the caption to the callback. When the video
 * is clipped, only captions within the clip show, with times from the clip's start.
 */
class CaptionAdapter(
    private val context: Context,
    private val clipped: Boolean,
    private val rangeStartMs: Long,
    private val rangeEndMs: Long,
    private val onCaptionClicked: (CaptionTrackSelection?) -> Unit
) : RecyclerView.Adapter<CaptionAdapter.CaptionHolder>() {

    private val captions = ArrayList<CaptionTrackSelection>()

    class CaptionHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    fun updateCaptions(found: List<*>?) {
        captions.clear()
        // A null list leaves the adapter empty; elements of other types are dropped.
        found?.filterIsInstance<CaptionTrackSelection>()?.forEach {
            // For a clip only the start is tested, inclusively: range 60000..120000 keeps a
            // caption at 75000..78000 as 15000..18000, and its end may pass the range.
            if (!clipped) captions.add(it)
            else if (it.startMs in rangeStartMs..rangeEndMs) captions.add(
                CaptionTrackSelection(it.startMs - rangeStartMs, it.endMs - rangeStartMs, it.text, it.language)
            )
        }
        notifyDataSetChanged()
    }

    fun clear() {
        captions.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = captions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CaptionHolder(
        LayoutInflater.from(context).inflate(R.layout.caption_item, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: CaptionHolder, position: Int) {
        val caption = captions[position]
        // Integer division drops the milliseconds: 15999 gives "15".
        holder.textView.text = String.format(
            "%s  %s", PlayerUtils.formatMinutesSeconds((caption.startMs / 1000).toString()), caption.text
        )
        holder.textView.setOnClickListener { onCaptionClicked(caption) }
    }
}
