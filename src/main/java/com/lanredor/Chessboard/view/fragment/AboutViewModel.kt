/*
 * A ViewModel with no members that AboutFragment obtains but never reads.
 */
package com.lanredor.Chessboard.view.fragment

import androidx.lifecycle.ViewModel

class AboutViewModel : ViewModel() {

}
