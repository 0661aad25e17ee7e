package lib.utils

import android.graphics.PorterDuff
import android.view.Menu
import android.view.MenuInflater
import android.view.View

import androidx.annotation.MenuRes
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper

/**
 * Builds popup menus that show their icons.
 */

object IconMenuBuilder {

    /**
     * @param iconColor color resource used to tint the item icons.
     */
    fun buildContextMenu(view: View, @MenuRes layout: Int, callback: MenuBuilder.Callback, iconColor: Int = android.R.color.black) {

        val menuBuilder = MenuBuilder(view.context)

        val inflater = MenuInflater(view.context)
        // inflate takes a Menu, so the builder is passed as one.
        inflater.inflate(layout, menuBuilder as Menu)
        val optionsMenu = MenuPopupHelper(view.context, menuBuilder, view)
        // Without this, the popup leaves out the item icons.
        optionsMenu.setForceShowIcon(true)

        // Set Item Click Listener
        menuBuilder.setCallback(callback)

        // Only the items not shown as actions are tinted. SRC_IN keeps each icon's shape and fills
        // it with iconColor.
        menuBuilder.nonActionItems.forEach {
            it.icon?.setColorFilter(view.resources.getColor(iconColor), PorterDuff.Mode.SRC_IN)
        }
        // Display the menu
        optionsMenu.show()

    }
}
