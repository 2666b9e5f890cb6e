/*
 * Draws one-pixel dividers by pairing two ItemDecoration callbacks: getItemOffsets reserves a
 * pixel beside every row, and onDraw paints exactly that pixel, under the rows, with the grey
 * paint.
 */
package com.dorlarix.BeaconConf.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A one-pixel grey line between the rows of a list: under each row for HORIZONTAL lines (the
 * callers' vertical lists), right of each row for VERTICAL ones.
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final Paint paint = new Paint();

    public RecycleViewDivider(Context context, int orientation) {
        this.orientation = orientation;
        paint.setColor(Color.LTGRAY);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any orientation value other than HORIZONTAL takes the vertical branch.
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            // Reserving the pixel keeps the next row from covering the line onDraw paints there.
            outRect.set(0, 0, 0, 1);
        } else {
            outRect.set(0, 0, 1, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // A row whose bottom is 120 gets a line filling y 120 to 121, the gap reserved
                // above.
                canvas.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + 1, paint);
            } else {
                canvas.drawRect(child.getRight(), child.getTop(), child.getRight() + 1, child.getBottom(), paint);
            }
        }
    }
}
