/*
 * Stand-in for the maker's own bottom-sheet library, which can't be had here: a FrameLayout that
 * shows one sheet view over its content, with the members the app calls.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArraySet;

public class BottomSheetLayout extends FrameLayout {
    private final CopyOnWriteArraySet<OnSheetDismissedListener> dismissedListeners = new CopyOnWriteArraySet<>();
    private View contentView;
    private View sheetView;
    private float peekTranslation;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public void setContentView(View view) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        addView(view, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** How far the sheet rises when shown; the layout's height shows it whole. */
    public void setPeekSheetTranslation(float translation) {
        peekTranslation = translation;
    }

    /** Shows the sheet over the content, closing a sheet already shown first. */
    public void showWithSheetView(View sheet, ViewTransformer transformer) {
        if (sheetView != null) {
            dismissSheet();
        }
        sheetView = sheet;
        addView(sheet, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sheet.setTranslationY(Math.max(0, getHeight() - peekTranslation));
        if (transformer != null && contentView != null) {
            transformer.transformView(peekTranslation, getHeight(), peekTranslation, this, contentView);
        }
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public View getSheetView() {
        return sheetView;
    }

    /** Closes the sheet; listeners may remove themselves while they are told. */
    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        removeView(sheetView);
        sheetView = null;
        if (contentView != null) {
            contentView.setAlpha(1f);
        }
        for (OnSheetDismissedListener listener : dismissedListeners) {
            listener.onDismissed(this);
        }
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }
}
