/*
 * Routes a navigation drawer click to a screen by the item's numeric identifier. Ids 1 and 3–5
 * only change the bottom navigation selection. Ids 2 and 6–11 replace the fragment in
 * R.id.container and set the bottom navigation to the summary item. Id 12 shares an app link, id
 * 13 logs out, and any other id shows the activity's quotes fragment. Every branch then refreshes
 * the menu items through the activity, and the click is reported as not consumed.
 */
package com.lanredor.Chessboard.view

import android.content.Intent
import android.view.View
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.view.fragment.AboutFragment
import com.lanredor.Chessboard.view.fragment.ChartViewFragment
import com.lanredor.Chessboard.view.fragment.EconomicCalFragment
import com.lanredor.Chessboard.view.fragment.MailsFragment
import com.lanredor.Chessboard.view.fragment.SettingsFragment
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem

class DrawerItemClickListener(val activity: MainActivity) :
    Function3<View?, IDrawerItem<*>, Int, Boolean> {
    override fun invoke(view: View?, drawerItem: IDrawerItem<*>, position: Int): Boolean {
        // Ids 1 and 3–5 make no fragment transaction here. They only set the bottom navigation
        // item and record the id in selectedPosition.
        if (drawerItem.identifier == 1L) {
            activity.binding.bottomNav.selectedItemId = R.id.item_quotes
            // selectedPosition always mirrors the drawer identifier, so id 7 stores 7, even though
            // ids 2 and 6–12 all share the same bottom navigation item.
            activity.selectedPosition = 1
        } else if (drawerItem.identifier == 2L) {
            // Ids 2, 7 and 9–11 build a new fragment through newInstance on each click. Ids 6 and
            // 8 reuse the fragment instance held by the activity.
            activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, ChartViewFragment.newInstance())
                .commit()
            activity.binding.bottomNav.selectedItemId = R.id.item_summary
            activity.selectedPosition = 2
        } else if (drawerItem.identifier == 3L) {
            activity.binding.bottomNav.selectedItemId = R.id.item_deals
            activity.selectedPosition = 3
        } else if (drawerItem.identifier == 4L) {
            activity.binding.bottomNav.selectedItemId = R.id.item_net_deals
            activity.selectedPosition = 4
        } else if (drawerItem.identifier == 5L) {
            activity.binding.bottomNav.selectedItemId = R.id.item_history
            activity.selectedPosition = 5
        } else if (drawerItem.identifier == 6L) {
            activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, activity.mAccountFragment).commit()
            activity.binding.bottomNav.selectedItemId = R.id.item_summary
            activity.selectedPosition = 6
        } else if (drawerItem.identifier == 7L) {
            activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, EconomicCalFragment.newInstance()).commit()
            activity.binding.bottomNav.selectedItemId = R.id.item_summary
            activity.selectedPosition = 7
        } else if (drawerItem.identifier == 8L) {
            activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, activity.mNewsFragment).commit()
            activity.binding.bottomNav.selectedItemId = R.id.item_summary
            activity.selectedPosition = 8
        } else if (drawerItem.identifier == 9L) {
            activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MailsFragment.newInstance()).commit()
            activity.binding.bottomNav.selectedItemId = R.id.item_summary
            activity.selectedPosition = 9
        } else if (drawerItem.identifier == 10L) {
            activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SettingsFragment.newInstance()).commit()
            activity.binding.bottomNav.selectedItemId = R.id.item_summary
            activity.selectedPosition = 10
        } else if (drawerItem.identifier == 11L) {
            activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, AboutFragment.newInstance()).commit()
            activity.binding.bottomNav.selectedItemId = R.id.item_summary
            activity.selectedPosition = 11
        } else if (drawerItem.identifier == 12L) {
            // The drawer is closed before the share chooser opens, so it is not left open behind
            // the chooser.
            if (activity.binding.slider.drawerLayout != null) {
                activity.binding.slider.drawerLayout?.close()
            }
            val shareIntent = Intent(android.content.Intent.ACTION_SEND)
            // The current server name becomes the share subject and is also inserted into the
            // message text.
            val serverName =
                AppManager.sharedInstance().currentServerName
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, serverName)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(
                android.content.Intent.EXTRA_TEXT,
                "Hi,\nPlease download the $serverName app on your device using below link.\n\n" + "https://play.google.com/store/apps/details?id=com.lanredor.Chessboard&hl=en"
            )
            // createChooser makes the user pick the target app for each share.
            activity.startActivity(
                Intent.createChooser(
                    shareIntent,
                    "Share App link!"
                )
            )
            // After sharing, the bottom navigation still moves to summary and selectedPosition
            // becomes 12, like the fragment branches.
            activity.binding.bottomNav.selectedItemId = R.id.item_summary
            activity.selectedPosition = 12
        } else if (drawerItem.identifier == 13L) {
            // Logout changes neither the bottom navigation nor selectedPosition. Execution still
            // falls through to setMenuItemsVisible below.
            activity.logOut()
        } else {
            // Unknown identifiers fall back to the quotes fragment and leave selectedPosition
            // unchanged.
            activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, activity.mQuotesFragment).commit()
        }
        // This runs after every branch, including logout and share, so menu visibility follows the
        // latest selectedPosition.
        activity.setMenuItemsVisible()
        // Returning false leaves the click unconsumed for the drawer library's default handling.
        return false
    }
}
