/*
 * Reports direction changes of a RecyclerView's scrolling: onScrolled maps each dy to a direction
 * and calls the matching listener only when it differs from the previous direction. totalDy sums
 * all deltas, so isOnTop treats zero as the top of the list.
 */
package pl.selvalor.ks_aow.ui.common.listeners

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DraggingDirectionScrollListener(private val view: View,
                                      private val scrollUpListener: () -> Unit,
                                      private val scrollDownListener: () -> Unit) : RecyclerView.OnScrollListener() {

    private val DIRECTION_NONE = -1
    private val DIRECTION_DOWN = 1
    private var DIRECTION_UP = 0

    var totalDy = 0
    var scrollDirection = DIRECTION_NONE
    var listStatus = 0


    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        listStatus = newState
        // Resetting on idle lets the next scroll fire its listener again, even in the same
        // direction as before.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            scrollDirection = DIRECTION_NONE
        }

        if (isOnTop() && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            view.postDelayed({
                if (getDragDirection() == DIRECTION_DOWN) {
                } else if (getDragDirection() == DIRECTION_UP) {
                }
            }, 10)
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        totalDy += dy
        val oldScrollDirection = scrollDirection
        // Example: after idle, dy=12 sets UP and fires scrollUpListener; a following dy=8 keeps UP
        // and fires nothing; then dy=-5 switches to DOWN and fires scrollDownListener.
        scrollDirection = if (dy > 0) {
            DIRECTION_UP
        } else if (dy < 0) {
            DIRECTION_DOWN
        } else {
            DIRECTION_NONE
        }

        if (oldScrollDirection != scrollDirection && scrollDirection == DIRECTION_UP) {
            scrollUpListener()
        } else if (oldScrollDirection != scrollDirection && scrollDirection == DIRECTION_DOWN) {
            scrollDownListener()
        }
    }

    private fun isOnTop(): Boolean {
        return totalDy == 0
    }

    private fun getDragDirection(): Int {
        if (listStatus != RecyclerView.SCROLL_STATE_DRAGGING) {
            return DIRECTION_NONE
        }
        // With no direction known yet, a drag at totalDy 0 counts as DOWN and anywhere else as UP.
        return if (scrollDirection == DIRECTION_NONE) {
            if (totalDy == 0) {
                DIRECTION_DOWN
            } else {
                DIRECTION_UP
            }
        } else if (scrollDirection == DIRECTION_UP) {
            DIRECTION_UP
        } else if (scrollDirection == DIRECTION_DOWN) {
            DIRECTION_DOWN
        } else DIRECTION_NONE
    }
}
