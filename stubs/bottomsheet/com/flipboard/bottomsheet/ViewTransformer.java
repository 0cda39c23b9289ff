/* Stand-in for the maker's bottom-sheet library (see BottomSheetLayout). */
package com.flipboard.bottomsheet;

import android.view.View;

/** Changes the content view as a sheet rises over it. */
public interface ViewTransformer {
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
