package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.ViewTransformer

/** Dims the carousel as a sheet rises over it. */
class SheetViewTransformer : ViewTransformer {
    override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View) {
        view.alpha = if (maxTranslation > 0) 1f - 0.5f * translation / maxTranslation else 1f
    }
}
