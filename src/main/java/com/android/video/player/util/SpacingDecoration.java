/*
 * RecyclerView decoration that adds the same bottom space under every row, the last one included.
 */
package com.android.video.player.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a fixed 8 dp space below each row.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private static final int SPACE_DP = 8;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Converts dp to px as 8 times density, truncated: 16 px at density 2, 12 px at density
        // 1.5.
        outRect.set(0, 0, 0, (int) (SPACE_DP * view.getResources().getDisplayMetrics().density));
    }
}
