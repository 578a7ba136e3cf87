package com.lanvino.common.uireusable;

import android.widget.Filterable;

import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;

/**
 * List data that can also be filtered, e.g. by a search text.
 */
public interface IFilterableSimpleDataProvider<DataType> extends ISimpleDataProvider<DataType>, Filterable {
}
