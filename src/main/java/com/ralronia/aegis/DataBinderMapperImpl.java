package com.ralronia.aegis;

import O.a_2;

import android.util.SparseIntArray;

public class DataBinderMapperImpl extends a_2 {

  /**
   * Zero-capacity SparseIntArray shared by the class as a static constant.
   */
  private static final SparseIntArray emptySparseArray = new SparseIntArray(0);

}
