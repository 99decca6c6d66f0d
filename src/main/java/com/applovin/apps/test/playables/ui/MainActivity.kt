/*
 * Hosts the main fragment and, on demand, a QR scanner fragment in one container, and turns a scan
 * into a playable ad load. A scan result is popped off the back stack, converted to a URL string
 * and handed to PlayableAdManager. The outcome is routed back to the main fragment on the UI
 * thread. The main fragment is kept in a field so onResume and the load callback can toggle its
 * progress bar and scan button. The order is showProgressBar before the load, hideProgressBar on
 * failure, and showPlayableAd on success, which hides the progress bar itself when it finishes.
 */
package com.applovin.apps.test.playables.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.applovin.apps.test.playables.R
import com.applovin.apps.test.playables.core.PlayableAdManager
import com.applovin.apps.test.playables.core.PlayableHtml
import com.applovin.apps.test.playables.data.PlayableAd
import com.applovin.apps.test.playables.extensions.showAlertDialog
import com.applovin.apps.test.playables.utils.UserSettingsManager
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.Result

class MainActivity : AppCompatActivity(), MainFragment.OnFragmentInteractionListener, QrCodeScannerFragment.OnFragmentInteractionListener
{
    private lateinit var mainFragment: MainFragment

    // Uses add rather than replace, so the main fragment stays underneath the scanner. With
    // addToBackStack the scanner can later be removed by back or by popBackStack.
    private fun showFragment(fragment: Fragment, addToBackStack: Boolean = false)
    {
        val fragmentTransaction = supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment)
        if (addToBackStack)
        {
            fragmentTransaction.addToBackStack(null)
        }
        fragmentTransaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // After recreation the fragment manager restores the fragments itself, so adding them here
        // again would stack a duplicate.
        if (savedInstanceState == null)
        {
            mainFragment = MainFragment()
            showFragment(mainFragment)

            // Check if we should launch the QR code scanner on first launch
            val userSettingsManager = UserSettingsManager.getInstance(context = applicationContext)
            if (userSettingsManager.showScanOnLaunch.get())
            {
                onScanClicked()
            }
        }
        else
        {
            // Relies on MainFragment being the first fragment added, which the fresh-start branch
            // does before any scanner.
            mainFragment = supportFragmentManager.fragments.first() as MainFragment
        }
    }

    override fun onResume()
    {
        super.onResume()

        // Each resume, including after recreation, returns the scan button and progress bar to
        // their idle state.
        mainFragment.hideProgressBar()
    }

    // MainFragment.OnFragmentInteractionListener

    override fun onScanClicked()
    {
        showFragment(QrCodeScannerFragment(), true)
    }

    // QrCodeScannerFragment.OnFragmentInteractionListener

    override fun onScanComplete(result: Result?)
    {
        // Removes the scanner so the main fragment is visible while the ad loads.
        supportFragmentManager.popBackStack()

        mainFragment.showProgressBar()
        // A null result becomes the text "null" through Kotlin's nullable toString. The callback
        // body runs inside runOnUiThread so view and dialog work happens on the main thread
        // whichever thread calls back.
        PlayableAdManager.loadPlayableHtml(url = result.toString(), listener = { playableHtml: PlayableHtml?, errorMessage: String ->
            runOnUiThread {
                // A rotation during the load destroys this activity and its fragment's view; the new
                // activity has already re-enabled scanning in onResume.
                if (isDestroyed)
                {
                    return@runOnUiThread
                }

                // On success the progress bar stays visible until showPlayableAd's listener hides
                // it.
                if (playableHtml != null)
                {
                    Snackbar.make(findViewById<CoordinatorLayout>(R.id.rootView), "Loading ad...", Snackbar.LENGTH_SHORT).show()

                    val playableAd = PlayableAd.fromPlayableHtml(playableHtml = playableHtml, context = applicationContext)

                    mainFragment.showPlayableAd(playableAd = playableAd)
                }
                else
                {
                    mainFragment.hideProgressBar()

                    showAlertDialog(context = this, messageResourceId = R.string.main_activity_alert_playable_load_failed, details = errorMessage)
                }
            }
        })
    }
}
