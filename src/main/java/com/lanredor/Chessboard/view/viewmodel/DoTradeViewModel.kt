package com.lanredor.Chessboard.view.viewmodel

import androidx.lifecycle.ViewModel

/**
 * Holds no state. DoTradeFragment obtains it scoped to itself.
 */
class DoTradeViewModel : ViewModel()
