/*
 * Places its children in a three-column grid, row by row in child order. Measuring gives each cell
 * a third of the width and a height shrunk to fit the offered height; layout places each child by
 * its index using that measured size. bindTile styles one tile for its selection.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;

/** A page's category tiles, three to a row, in rows that share the height the page gives. */
public class SelectCategoriesGrid extends ViewGroup {
    private static final int COLUMNS = 3;
    /** Tiles show without their overlay. */
    public boolean hideOverlay;

    public SelectCategoriesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Draws a tile as selected (its section's selected image) or not (its mask image). */
    public static void bindTile(Context context, View tile, FLStaticTextView title, FirstRunSection section, boolean selected) {
        String image = selected ? section.selectedImageName : section.maskImageName;
        // Names are looked up as drawables in the app package at run time; a null or unmatched
        // name gives id 0, which clears the background.
        tile.setBackgroundResource(image == null ? 0 : context.getResources().getIdentifier(image, "drawable", context.getPackageName()));
        tile.setSelected(selected);
        title.setTextColor(selected ? Color.WHITE : Color.DKGRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = width / COLUMNS;
        // Rounds up and keeps at least one row, so the division below never divides by zero: 7
        // tiles give 3 rows, 0 tiles give 1.
        int rows = Math.max(1, (getChildCount() + COLUMNS - 1) / COLUMNS);
        int rowHeight = cell;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // Example: width 900, offered height 600 and 3 rows give cell 300 and rowHeight
            // min(300, 200) = 200, so tiles are 300 by 200.
            rowHeight = Math.min(cell, MeasureSpec.getSize(heightMeasureSpec) / rows);
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, rows * rowHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = (i % COLUMNS) * child.getMeasuredWidth();
            int top = (i / COLUMNS) * child.getMeasuredHeight();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
