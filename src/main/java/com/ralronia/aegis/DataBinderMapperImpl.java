/*
 * Declares a data-binding mapper subclass whose only member is a zero-capacity SparseIntArray
 * constant; it adds no methods of its own.
 */
package com.ralronia.aegis;

import androidx.databinding.DataBinderMapper;

import android.util.SparseIntArray;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final SparseIntArray emptySparseArray = new SparseIntArray(0);

}
