package flipboard.gui.board

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import flipboard.app.R
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo

/** The find-your-passion page: a tile for a board of one's own, then the content guide's topics and sources. */
class BoardsRecyclerView(context: Context, private val onTopicSelected: (TopicInfo) -> Unit) : ScrollView(context) {
    /** The tile for a board that the user names. */
    class CustomBoardInfo : TopicInfo()

    private val tiles = LinearLayout(context).also { it.orientation = LinearLayout.VERTICAL; addView(it) }

    init {
        addTile(CustomBoardInfo().also { it.title = context.getString(R.string.create_your_own_board) })
        FlipboardManager.instance.flapClient.getContentGuide("").subscribeOnIo().observeOnMain().subscribe({ guide ->
            guide.groups.orEmpty().flatMap { it.sections.orEmpty() }.forEach { addTile(it) }
        }, { })
    }

    private fun addTile(topic: TopicInfo) {
        tiles.addView(Button(context).also { it.text = topic.title; it.setOnClickListener { onTopicSelected(topic) } })
    }
}
