package com.applovin.apps.test.playables.ui

import android.os.Bundle
import androidx.appcompat.app.d_2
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
import h3.g_2
import j2.n_2

class MainActivity : d_2(), MainFragment.OnFragmentInteractionListener, QrCodeScannerFragment.OnFragmentInteractionListener
{
    private lateinit var mainFragment: MainFragment

    private fun showFragment(fragment: Fragment, addToBackStack: Boolean = false)
    {
        val fragmentTransaction = supportFragmentManager.a().b(R.id.fragmentContainer, fragment)
        if (addToBackStack)
        {
            fragmentTransaction.e(null)
        }
        fragmentTransaction.f()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // On first creation only, this builds MainFragment and may open the scanner. After
        // recreation the else branch reuses the fragment held by supportFragmentManager instead of
        // adding a duplicate, and the cast throws if it is not a MainFragment.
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
            mainFragment = g_2.l(supportFragmentManager.e()) as MainFragment
        }
    }

    override fun onResume()
    {
        super.onResume()

        // Both onCreate branches set mainFragment, so it is ready here. Returning to the activity
        // re-enables scanning even if a load left the bar showing.
        mainFragment.hideProgressBar()
    }

    // MainFragment.OnFragmentInteractionListener

    override fun onScanClicked()
    {
        // addToBackStack is true so Back returns from the scanner to the main list.
        showFragment(QrCodeScannerFragment(), true)
    }

    // QrCodeScannerFragment.OnFragmentInteractionListener

    override fun onScanComplete(result: n_2?)
    {
        supportFragmentManager.f()

        mainFragment.showProgressBar()
        // If result is null, the URL passed is the text "null", so the failure path below reports
        // the error.
        PlayableAdManager.loadPlayableHtml(url = result.toString(), listener = { playableHtml: PlayableHtml?, errorMessage: String ->
            runOnUiThread {
                if (playableHtml != null)
                {
                    Snackbar.v(findViewById<CoordinatorLayout>(R.id.rootView), "Loading ad...", Snackbar.LENGTH_SHORT).r()

                    val playableAd = PlayableAd.fromPlayableHtml(playableHtml = playableHtml, context = applicationContext)

                    mainFragment.showPlayableAd(playableAd = playableAd)
                }
                else
                {
                    // Only this path re-enables scanning, because showPlayableAd's callback never
                    // runs when loading fails.
                    mainFragment.hideProgressBar()

                    showAlertDialog(context = this, messageResourceId = R.string.main_activity_alert_playable_load_failed, details = errorMessage)
                }
            }
        })
    }
}
