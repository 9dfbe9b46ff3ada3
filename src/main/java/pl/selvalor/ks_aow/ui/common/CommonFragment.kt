package pl.selvalor.ks_aow.ui.common

import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment

open class CommonFragment : Fragment() {


    /**
     * Counts items added since the last reset. It is both the order and the expected position of
     * each new item.
     */
    private var mMenuSequenceId = 0

    /**
     * Metoda dodająca itemy do menu w grupie 0
     */
    protected fun addItemToMenu(menu: Menu, actionId: Int, iconId: Int, titleId: Int) {
        addItemToMenuToGroup(menu, actionId, iconId, titleId, 0)
    }

    /**
     * Metoda dodająca itemy do menu
     */
    protected fun addItemToMenuToGroup(
        menu: Menu,
        actionId: Int,
        iconId: Int,
        titleId: Int,
        groupId: Int
    ) {
        // Pierwsze trzy itemy zawsze widoczne na pasku akcji, pozostałe w menu
        if (mMenuSequenceId == 0 || mMenuSequenceId == 1 || mMenuSequenceId == 2) {
            menu.add(
                groupId, actionId, getNextMenuSequenceId(), getString(titleId)
            ).setIcon(iconId).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            addIconToMenuItem(menu, actionId, iconId)
        } else {
            menu.add(groupId, actionId, getNextMenuSequenceId(), getString(titleId)).setIcon(iconId)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            addIconToMenuItem(menu, actionId, iconId)
        }
    }

    private fun addIconToMenuItem(menu: Menu, actionId: Int, iconId: Int) {
        // The counter was already incremented, so minus one is the item just added. This holds
        // only if the menu was empty at reset.
        val menuItem = menu.getItem(mMenuSequenceId - 1)
        val image = ImageSpan(requireActivity(), iconId)
        // Keeps the plain title, since the visible title becomes a span.
        menuItem.setTitleCondensed(menuItem.title)
        val sb = StringBuilder()
        sb.append("   ")
                .append(menuItem.title)
        val title = sb.toString()
        val ss = SpannableString(title)
        // The icon replaces the first of three spaces, and the other two separate it from the
        // text.
        ss.setSpan(image, 0, 1, 0)
        menuItem.title = ss
    }

    /**
     * Resetuje numerację itemów przed utworzeniem menu kontekstowego
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        resetMenuSequenceId()
        super.onCreateContextMenu(menu, v, menuInfo)
    }


    /**
     * Returns the order id for the next menu item
     */
    private fun getNextMenuSequenceId(): Int {
        return mMenuSequenceId++
    }


    /**
     * Restart menu sequence num to first value
     */
    protected fun resetMenuSequenceId() {
        mMenuSequenceId = 0
    }


}
