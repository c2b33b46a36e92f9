/*
 * Declares an empty ViewModel with no state or behaviour.
 */
package com.lanredor.Chessboard.view.viewmodel

import androidx.lifecycle.ViewModel

class NewsViewModel : ViewModel()
