/*
 * Runs the main screen: a scan button whose clicks go to the host activity, a switch whose state
 * is stored through UserSettingsManager, and a swipeable history list of playable ads. The list
 * and its PlayablesAdapter share one PlayableHistoryViewModel, and each change is made in the view
 * model before the adapter is told which rows changed. showProgressBar disables scanning while an
 * ad loads. The callback in showPlayableAd undoes this through hideProgressBar, then either shows
 * an error dialog or saves the ad. onViewCreated must run before swipes, menu actions or
 * showPlayableAd, because they use the lateinit view model and adapter.
 */
package com.applovin.apps.test.playables.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.applovin.apps.test.playables.R
import com.applovin.apps.test.playables.core.PlayableAdManager
import com.applovin.apps.test.playables.core.PlayableHistoryViewModel
import com.applovin.apps.test.playables.core.PlayablesAdapter
import com.applovin.apps.test.playables.data.PlayableAd
import com.applovin.apps.test.playables.extensions.showAlertDialog
import com.applovin.apps.test.playables.utils.UserSettingsManager
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

class MainFragment : Fragment(), SwipeItemCallback.OnItemSwipedListener
{
    interface OnFragmentInteractionListener
    {
        fun onScanClicked()
    }

    private var itemTouchHelper: ItemTouchHelper? = null
    private lateinit var playableHistoryViewModel: PlayableHistoryViewModel
    private lateinit var playablesAdapter: PlayablesAdapter
    private var listener: OnFragmentInteractionListener? = null

    // Reverses showProgressBar. requireView throws if this is called while the fragment has no
    // view.
    fun hideProgressBar()
    {
        requireView().findViewById<Button>(R.id.scanButton).isEnabled = true
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)

        // The host activity must implement the interface, so a wrong host fails here at attach
        // time and not later on the first scan click.
        if (context is OnFragmentInteractionListener)
        {
            listener = context
        }
        else
        {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater)
    {
        // Remove any previously inflated menu items if necessary.
        menu.clear()

        // Inflate the custom menu.
        menuInflater.inflate(R.menu.menu_main, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // Without this call, onCreateOptionsMenu is never invoked and the clear and
        // acknowledgements actions never appear.
        setHasOptionsMenu(true)

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onDetach()
    {
        super.onDetach()
        // After detach, scan clicks reach listener through a safe call and quietly do nothing.
        listener = null
    }

    // SwipeItemCallback.OnItemSwipedListener

    override fun onItemSwiped(position: Int)
    {
        // The row is removed from the view model first so that the adapter already sees the
        // smaller count when notified. The position from the swipe must match the view model's
        // index for that row.
        playableHistoryViewModel.deletePlayableAd(position = position)
        playablesAdapter.notifyItemRemoved(position)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (item.itemId == R.id.action_clear) {
            playableHistoryViewModel.deleteAllPlayableAds()
            // Every row is gone, so the whole data set is refreshed instead of a range.
            playablesAdapter.notifyDataSetChanged()

            return true
        }
        else if (item.itemId == R.id.action_acknowledgements) {
            // If activity is null, nothing is started, but the item is still reported as handled.
            activity?.let { hostActivity ->
                ContextCompat.startActivity(hostActivity, Intent(hostActivity, OssLicensesMenuActivity::class.java), null)
            }

            return true
        }

        // Returning false lets other menu handlers process items this fragment does not own.
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Set up the scan button
        val userSettingsManager = UserSettingsManager.getInstance(activity!!.applicationContext)
        // Clicks are forwarded to the host; the fragment does not scan by itself.
        requireView().findViewById<Button>(R.id.scanButton).setOnClickListener({ listener?.onScanClicked() })

        // Initialize the toggle switch from SharedPreferences
        requireView().findViewById<Switch>(R.id.showVideoSwitch).isChecked = userSettingsManager.showVideo.get()
        // Each toggle is written straight to the stored setting, so the value survives the next
        // onViewCreated.
        requireView().findViewById<Switch>(R.id.showVideoSwitch).setOnCheckedChangeListener { _, isChecked ->
            userSettingsManager.showVideo.put(isChecked)
        }

        // Update saved Playable creatives list
        playableHistoryViewModel = PlayableHistoryViewModel(context = view.context)
        // The adapter reads rows from the same view model instance that swipes, clears and saves
        // change.
        playablesAdapter = PlayablesAdapter(viewModel = playableHistoryViewModel)

        // Attach an ItemTouchHelper so list items can be swiped away
        val callback = SwipeItemCallback(this)
        itemTouchHelper = ItemTouchHelper(callback)
        // The helper passes swipes on to onItemSwiped on this fragment.
        itemTouchHelper?.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.playableHistoryRecyclerView))

        requireView().findViewById<RecyclerView>(R.id.playableHistoryRecyclerView).apply {
            setHasFixedSize(true)
            adapter = playablesAdapter
        }
    }

    fun showPlayableAd(playableAd: PlayableAd)
    {
        // The callback runs hideProgressBar on both success and failure, so the scan button is
        // always re-enabled. A null errorMessage counts as success.
        PlayableAdManager.show(playableAd = playableAd, activity = activity!!, listener = { errorMessage: String? ->
            hideProgressBar()

            if (errorMessage != null)
            {
                showAlertDialog(context = activity!!, messageResourceId = R.string.main_activity_alert_playable_load_failed, details = errorMessage)
            }
            else
            {
                playableHistoryViewModel.savePlayableAd(playableAd = playableAd)
                // The saved ad is reported at position 0, so the view model's order must put the
                // newest save first.
                playablesAdapter.notifyItemInserted(0)
            }
        })
    }

    // While the bar is visible, the scan button cannot be pressed again until hideProgressBar
    // runs.
    fun showProgressBar()
    {
        requireView().findViewById<Button>(R.id.scanButton).isEnabled = false
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }
}
