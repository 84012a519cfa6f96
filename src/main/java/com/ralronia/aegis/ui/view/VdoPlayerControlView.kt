/*
 * Makes the base player control view public with the standard view constructors, and passes any
 * params generator straight to the base class.
 */
package com.ralronia.aegis.ui.view

import android.content.Context
import android.util.AttributeSet
import com.ralronia.aegis.ui.view.internal.VdoPlayerBaseControlView
import params.VdoParamsGenerator

public class VdoPlayerControlView @JvmOverloads public constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : VdoPlayerBaseControlView(context, attrs, defStyleAttr) {

  override fun setVdoParamsGenerator(generator: VdoParamsGenerator?) {
    super.setVdoParamsGenerator(generator)
  }

}
