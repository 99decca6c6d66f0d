/*
 * Lets list rows of view type 0 be swiped left, drawing a red band with a delete icon behind the
 * row as it moves. When a swipe completes, it reports the row's adapter position to the listener
 * given in the constructor. Other view types get no movement flags, and drag reordering is always
 * refused. What happens to the row afterwards is up to the listener.
 */
package com.applovin.apps.test.playables.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.applovin.apps.test.playables.R

class SwipeItemCallback(private val onItemSwipedListener: OnItemSwipedListener) :
        ItemTouchHelper.Callback() {

    interface OnItemSwipedListener {
        fun onItemSwiped(position: Int)
    }

    override fun getMovementFlags(recyclerView: RecyclerView,
                                  viewHolder: RecyclerView.ViewHolder): Int {
        // Only rows of view type 0 can be swiped, and only to the left, while 0 turns off all
        // movement for other rows.
        return if (viewHolder.itemViewType == 0) {
            makeMovementFlags(0, ItemTouchHelper.LEFT)
        } else {
            0
        }
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        // A row must travel half its width to count as swiped.
        return 0.5f
    }

    override fun getSwipeVelocityThreshold(defaultValue: Float): Float {
        // Returns a fixed 0.75 pixels per second for any fling, ignoring defaultValue.
        return 0.75f
    }

    override fun onMove(recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onChildDraw(
            canvas: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean) {
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

        // Draws while the finger is down, and also while the row animates away or back, because dX
        // is nonzero then.
        if (isCurrentlyActive || dX != 0f) {
            // Draw Red Background
            val viewItem = viewHolder.itemView
            val background = ColorDrawable(Color.RED)
            // dX is negative for a left swipe, so the band runs from right + dX to the right edge.
            // For a row 1080 wide at dX -300, it covers 780 to 1080.
            background.setBounds(viewItem.right + dX.toInt(), viewItem.top, viewItem.right, viewItem.bottom)
            background.draw(canvas)

            // Draw Delete Icon
            val deleteIcon = ContextCompat.getDrawable(recyclerView.context, R.drawable.delete)
            deleteIcon?.let {
                // Centers the icon vertically and insets it from the right by the same margin, so
                // a 48-tall icon in a 144-tall row gets a margin of 48.
                val margin = (viewItem.height - it.intrinsicHeight) / 2
                deleteIcon.setBounds(
                        viewItem.right - margin - it.intrinsicWidth,
                        viewItem.top + margin,
                        viewItem.right - margin,
                        viewItem.bottom - margin
                )

                deleteIcon.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.DST_OVER)
                deleteIcon.draw(canvas)
            }
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The listener receives adapterPosition as it is, including NO_POSITION (-1) when the
        // holder is no longer bound.
        onItemSwipedListener.onItemSwiped(viewHolder.adapterPosition)
    }
}
