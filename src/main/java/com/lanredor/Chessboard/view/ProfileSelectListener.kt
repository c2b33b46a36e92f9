/*
 * Switches the active account when a drawer profile is picked, using the profile identifier as an
 * index into UserRepository.accounts. Identifiers at or past the list size are ignored. Exceptions
 * from selectAccount are printed and shown in an error dialog, with a generic unknown-error string
 * when there is no message.
 */
package com.lanredor.Chessboard.view

import android.view.View
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.model.User
import com.lanredor.Chessboard.data.repository.UserRepository
import com.mikepenz.materialdrawer.model.interfaces.IProfile

class ProfileSelectListener(val activity: MainActivity) : Function3<View?, IProfile, Boolean, Boolean> {
    override fun invoke(v: View?, profile: IProfile, current: Boolean): Boolean {
        val position: Long = profile.identifier
        if (position < UserRepository.accounts.size) {
            val user: User = UserRepository.accounts.get(position.toInt())
            try {
                activity.selectAccount(user)
            } catch (e: Exception) {
                e.printStackTrace()
                activity.showErrorDialog(
                    e.message ?: activity.getString(R.string.error_unknown),
                    null
                )
            }
        }
        // The selection is always reported as not consumed, whether or not an account was
        // switched.
        return false
    }
}
