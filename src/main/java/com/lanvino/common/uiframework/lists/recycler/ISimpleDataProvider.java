package com.lanvino.common.uiframework.lists.recycler;

/**
 * Items of a list shown by an {@link AbstractRecyclerAdapter}.
 */
public interface ISimpleDataProvider<DataType> {
    int getItemsCount();

    DataType getItemAt(int position);

    /** releases the data when the list goes away */
    void clean();
}
