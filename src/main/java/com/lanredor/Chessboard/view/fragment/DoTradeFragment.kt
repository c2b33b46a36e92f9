/*
 * Inflates the trade screen's layout through view binding and obtains a view model scoped to the
 * fragment once the activity is created.
 */
package com.lanredor.Chessboard.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lanredor.Chessboard.databinding.DoTradeFragmentBinding
import com.lanredor.Chessboard.view.viewmodel.DoTradeViewModel

class DoTradeFragment : Fragment() {

    private lateinit var binding: DoTradeFragmentBinding
    private lateinit var viewModel: DoTradeViewModel

    companion object {
        fun newInstance() = DoTradeFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is not attached to the container here, and the fragment manager adds it.
        binding = DoTradeFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Lookup happens in onActivityCreated, after the view exists.
        viewModel = ViewModelProvider(this).get(DoTradeViewModel::class.java)

    }
}
