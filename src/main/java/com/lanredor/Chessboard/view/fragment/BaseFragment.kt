/*
 * An empty open Fragment that other fragments may extend.
 */
package com.lanredor.Chessboard.view.fragment

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment()
