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
import media.Chapter
import O3.e_2
import res.DrawableRes
import res.IdRes
import res.StyleRes
import app.vdo.util.PlayerUtils

/**
 * Bottom sheet listing one kind of option, chosen by "view_type"; a click reports the item, its
 * position and the view type to the callback, then dismisses the sheet.
 */
internal class OptionsBottomSheetFragment : BottomSheetDialogFragment() {

  private var binding: OptionsBottomSheetBinding? = null
  /**
   * Non-null accessor; valid only between onCreateView and b1, which sets binding back to null.
   */
  private val bindings get() = binding!!

  private var viewType: Int? = null
  private var recyclerView: RecyclerView? = null

  private var args: String? = null
  private var items: ArrayList<*>? = null

  private var actionCallback: ItemCallback? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    binding = OptionsBottomSheetBinding.inflate(inflater, container, false)
    // Copies the host window's layout direction so that right-to-left layouts also apply inside
    // the sheet.
    val layoutDirection = U1().window.decorView.layoutDirection

    bindings.root.setBackgroundResource(DrawableRes.bottom_sheet_bg)
    bindings.root.layoutDirection = layoutDirection
    return bindings.root
  }


  fun setActionCallback(actionCallBack: ItemCallback) {
    this.actionCallback = actionCallBack
  }

  /**
   * Drops the binding, the adapter and the callback so that none of them outlives the view.
   */
  override fun b1() {
    super.b1()
    binding = null
    recyclerView?.adapter = null
    recyclerView = null
    actionCallback = null
  }

  /**
   * Opens the sheet fully expanded each time, whatever the collapsed state set in onCreateDialog.
   */
  override fun r1() {
    super.r1()
    val view = X1().parent as View
    val behavior = BottomSheetBehavior.from<View>(view)
    behavior.W0(BottomSheetBehavior.STATE_EXPANDED)
    behavior.V0(true)
  }

  override fun s2() = StyleRes.base_dialog

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    viewType = U()?.getInt("view_type")
    args = U()?.getString("args")
    // The cast is non-null, so a bundle without "list" throws here; newInstance always puts one.
    items = U()?.getSerializable("list") as ArrayList<*>

    recyclerView = view.findViewById(IdRes.fragment_recycler_main)
    recyclerView?.layoutManager = LinearLayoutManager(context)
    recyclerView?.adapter = OptionsAdapter(items)

  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = BottomSheetDialog(W1(), s2())
    dialog.q().W0(BottomSheetBehavior.STATE_COLLAPSED)

    if (q0().configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      dialog.setOnShowListener { di ->

        val dialogc: BottomSheetDialog = di as BottomSheetDialog
        val bottomSheet: View? =
          dialogc.findViewById<View>(e_2.f)

        if (bottomSheet != null) {
          val params = bottomSheet.layoutParams
          // In landscape the sheet takes 60% of the screen width; for example, 2400 px gives 1440
          // px.
          params.width = (q0().displayMetrics.widthPixels * 0.6).toInt()
          bottomSheet.layoutParams = params
        }

      }
    }

    return dialog
  }

  private inner class OptionsAdapter(private val items: ArrayList<*>?) :
    RecyclerView.Adapter<OptionViewHolder>() {

    override fun getItemCount(): Int {
      // A null list shows no rows.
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
          // The cast fails with an exception if the filtered result is not an ArrayList.
          val tracks = items?.filterIsInstance<VdoPlayerBaseControlView.TrackHolder>()
            as ArrayList<VdoPlayerBaseControlView.TrackHolder>
          holder.titleView.text = tracks[position].toString()
          if (args != null) {
            // "args" holds the index of the selected entry, passed as a string; a non-numeric
            // value throws NumberFormatException.
            val defaultItem = args?.toInt()!!

            // Compares by equality, not by index, so every entry equal to the selected one shows
            // the check icon.
            if (tracks[position] == tracks[defaultItem]) {
              holder.iconView.visibility = View.VISIBLE
            } else holder.iconView.visibility = View.INVISIBLE
          }
        }

        4 -> {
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
          // Unchecked cast: items are assumed to be Floats, and an element of another type fails
          // only when it is read.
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

            if (speed[position] == speed[defaultItem]) {
              holder.iconView.visibility = View.VISIBLE
            } else holder.iconView.visibility = View.INVISIBLE
          }
        }

        2 -> {
          val seekoptions = items?.filterIsInstance<Chapter>() as ArrayList<Chapter>
          holder.titleView.text = String.format(
            "%s \u2022 %s ",
            seekoptions[position].title(),
            PlayerUtils.formatMinutesSeconds(seekoptions[position].time())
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
      // Reads the position at click time. The lookup indexes the unfiltered list, so it assumes
      // that every element has the type this view type expects.
      actionCallback?.onUpdate(items?.get(k()), k(), viewType)
      o2()
    }

  }

  companion object {


    /**
     * All arguments go into the fragment bundle so that the sheet can be rebuilt after recreation;
     * items must therefore be Serializable.
     */
    fun newInstance(
      viewType: Int,
      args: String?,
      items: ArrayList<*>
    ) = OptionsBottomSheetFragment().apply {
      c2(Bundle().apply {
        putInt("view_type", viewType)
        putString("args", args)
        putSerializable("list", items)
      })
    }

  }
}
