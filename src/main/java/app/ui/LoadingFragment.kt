package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solvono.yourtv.databinding.LoadingBinding

/** Loading overlay (layout loading): a spinner while the playlist loads. */
class LoadingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LoadingBinding.inflate(inflater, container, false).root
}
