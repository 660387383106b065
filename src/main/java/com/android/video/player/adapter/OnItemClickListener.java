/*
 * Callback that VideoAdapter calls with a tapped row's item and its position.
 */
package com.android.video.player.adapter;

public interface OnItemClickListener<T> {
    void onItemClick(T item, int position);
}
