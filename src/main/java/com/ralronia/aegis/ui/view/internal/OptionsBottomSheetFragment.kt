/*
 * Shows a list of player options in a bottom sheet and reports the tapped one back to a caller.
 * newInstance packs a view type, an optional selected-index string and the item list into the
 * arguments bundle. onViewCreated reads them back and gives the list to an inner adapter, which
 * uses the view type to decide how each row looks. A tap passes the item, its position and the
 * view type to the callback from setActionCallback, then dismisses the sheet; onDestroyView clears
 * that callback along with the binding and list view.
 */
package com.ralronia.aegis.ui.view.internal

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.ItemCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import databinding.OptionItemBinding
import databinding.OptionsBottomSheetBinding
import app.player.model.SeekOption as Chapter
import com.google.android.material.R.id as MaterialIds
import res.R.drawable as DrawableRes
import res.R.id as IdRes
import res.R.style as StyleRes
import app.vdo.util.PlayerUtils

internal class OptionsBottomSheetFragment : BottomSheetDialogFragment() {

  private var binding: OptionsBottomSheetBinding? = null
  /**
   * Non-null accessor for binding; valid only between onCreateView and onDestroyView, and throws
   * outside that window.
   */
  private val bindings get() = binding!!

  /**
   * Selects the row rendering in bindOption and is passed back with each click.
   */
  private var viewType: Int? = null
  private var recyclerView: RecyclerView? = null

  /**
   * Index of the item to mark as current, as a decimal string; null marks none.
   */
  private var args: String? = null
  private var items: ArrayList<*>? = null

  private var actionCallback: ItemCallback? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    binding = OptionsBottomSheetBinding.inflate(inflater, container, false)
    val layoutDirection = requireActivity().window.decorView.layoutDirection

    bindings.root.setBackgroundResource(DrawableRes.bottom_sheet_bg)
    bindings.root.layoutDirection = layoutDirection
    return bindings.root
  }


  fun setActionCallback(actionCallBack: ItemCallback) {
    this.actionCallback = actionCallBack
  }

  override fun onDestroyView() {
    super.onDestroyView()
    binding = null
    recyclerView?.adapter = null
    recyclerView = null
    actionCallback = null
  }

  override fun onStart() {
    super.onStart()
    // The bottom sheet behavior sits on the parent of the fragment's root view, not on the root
    // itself.
    val view = requireView().parent as View
    val behavior = BottomSheetBehavior.from<View>(view)
    behavior.state = BottomSheetBehavior.STATE_EXPANDED
    // Opening fully expanded and skipping the collapsed state means a downward drag hides the
    // sheet instead of leaving it half shown.
    behavior.skipCollapsed = true
  }

  override fun getTheme() = StyleRes.base_dialog

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    viewType = arguments?.getInt("view_type")
    args = arguments?.getString("args")
    items = arguments?.getSerializable("list") as ArrayList<*>

    recyclerView = view.findViewById(IdRes.fragment_recycler_main)
    recyclerView?.layoutManager = LinearLayoutManager(context)
    recyclerView?.adapter = OptionsAdapter(items)

  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = BottomSheetDialog(requireContext(), theme)
    dialog.behavior.state = BottomSheetBehavior.STATE_COLLAPSED

    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // The sheet view exists only once the dialog is shown, so the landscape width change waits
      // for the show listener.
      dialog.setOnShowListener { di ->

        val dialogc: BottomSheetDialog = di as BottomSheetDialog
        val bottomSheet: View? =
          dialogc.findViewById<View>(MaterialIds.design_bottom_sheet)

        if (bottomSheet != null) {
          val params = bottomSheet.layoutParams
          // In landscape the sheet takes 60 percent of the screen width, e.g. a screen 2400 pixels
          // wide gives 1440.
          params.width = (resources.displayMetrics.widthPixels * 0.6).toInt()
          bottomSheet.layoutParams = params
        }

      }
    }

    return dialog
  }

  private inner class OptionsAdapter(private val items: ArrayList<*>?) :
    RecyclerView.Adapter<OptionViewHolder>() {

    override fun getItemCount(): Int {
      return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
      bindOption(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
      val binding = OptionItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
      return OptionViewHolder(binding)
    }

    fun bindOption(holder: OptionViewHolder, position: Int) {

      // 1: playback speeds, 2: chapters, 3 and 6: tracks, 4 and 5: setting keys
      when (viewType) {
        3, 6 -> {
          // Keeps only TrackHolder entries; they compare by track key, so the icon shows on each
          // row whose key matches the row at the args index.
          val tracks = items?.filterIsInstance<VdoPlayerBaseControlView.TrackHolder>()
            as ArrayList<VdoPlayerBaseControlView.TrackHolder>
          holder.titleView.text = tracks[position].toString()
          if (args != null) {
            val defaultItem = args?.toInt()!!

            if (tracks[position] == tracks[defaultItem]) {
              holder.iconView.visibility = View.VISIBLE
            } else holder.iconView.visibility = View.INVISIBLE
          }
        }

        4 -> {
          // PlayerUtils maps each setting key to a localized title and an icon; view types 4 and 5
          // render the same way.
          val tracks = items?.filterIsInstance<String>() as ArrayList<String>
          holder.titleView.text =
            PlayerUtils.getSettingTitle(context!!, tracks[position])
          holder.iconView.setImageResource(PlayerUtils.getSettingIcon(tracks[position]))
        }

        5 -> {
          val tracks = items?.filterIsInstance<String>() as ArrayList<String>
          holder.titleView.text =
            PlayerUtils.getSettingTitle(context!!, tracks[position])
          holder.iconView.setImageResource(PlayerUtils.getSettingIcon(tracks[position]))
        }

        1 -> {
          val speed = items as ArrayList<Float>
          val currentSpeed = speed[position]
          // show the decimal form only when the speed has a tenths digit
          if ((currentSpeed * 10).toInt().mod(10) != 0) {
            holder.titleView.text = String.format("%sx", speed[position])
          } else {
            holder.titleView.text = String.format("%sx", speed[position].toInt())
          }
          if (args != null) {
            val defaultItem = args?.toInt()!!

            // Floats compare by value, so every row equal to the speed at the args index shows the
            // icon.
            if (speed[position] == speed[defaultItem]) {
              holder.iconView.visibility = View.VISIBLE
            } else holder.iconView.visibility = View.INVISIBLE
          }
        }

        2 -> {
          val seekoptions = items?.filterIsInstance<Chapter>() as ArrayList<Chapter>
          // Row text is the chapter label, a bullet, then the chapter time as formatted by
          // PlayerUtils.
          holder.titleView.text = String.format(
            "%s \u2022 %s ",
            seekoptions[position].label,
            PlayerUtils.formatMinutesSeconds(seekoptions[position].time)
          )
          holder.iconView.setImageResource(DrawableRes.icon_seek)
        }
      }
    }

  }

  private inner class OptionViewHolder(binding: OptionItemBinding) :
    RecyclerView.ViewHolder(binding.root), View.OnClickListener {

    val titleView = binding.textTitle
    val iconView = binding.icon

    init {
      itemView.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
      actionCallback?.onUpdate(items?.get(bindingAdapterPosition), bindingAdapterPosition, viewType)
      dismiss()
    }

  }

  companion object {


    /**
     * These keys must match the ones read in onViewCreated; the list goes in as a Serializable, so
     * its elements need to be serializable when the fragment state is saved.
     */
    fun newInstance(
      viewType: Int,
      args: String?,
      items: ArrayList<*>
    ) = OptionsBottomSheetFragment().apply {
      arguments = Bundle().apply {
        putInt("view_type", viewType)
        putString("args", args)
        putSerializable("list", items)
      }
    }

  }
}
