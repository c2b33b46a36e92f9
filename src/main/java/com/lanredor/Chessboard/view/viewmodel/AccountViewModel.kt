/*
 * Exposes UserRepository's account list to the accounts screen as read-only LiveData and adds no
 * state of its own.
 */
package com.lanredor.Chessboard.view.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.lanredor.Chessboard.data.model.User
import com.lanredor.Chessboard.data.repository.UserRepository

class AccountViewModel : ViewModel() {

    /**
     * The accounts UserRepository publishes after each user fetch.
     */
    val accounts: LiveData<List<User>> = UserRepository.mUserList
}
