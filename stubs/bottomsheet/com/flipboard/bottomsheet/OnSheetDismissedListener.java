/* Stand-in for the maker's bottom-sheet library (see BottomSheetLayout). */
package com.flipboard.bottomsheet;

/** Told when a sheet of the layout closes. */
public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
