/*
 * Hosts a ZXing camera scanner and hands each decoded result to the hosting activity, which must
 * implement OnFragmentInteractionListener. After the activity is created, the camera permission
 * check either starts scanning, shows a rationale dialog, or asks the system for the permission. A
 * denial either loops back through the rationale path or leaves a status line with a button that
 * retries or opens the app settings page. onResume restarts the camera whenever permission is held
 * and onPause stops it.
 */
package com.applovin.apps.test.playables.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.applovin.apps.test.playables.R
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView

class QrCodeScannerFragment : Fragment(), ZXingScannerView.ResultHandler {

    interface OnFragmentInteractionListener {
        fun onScanComplete(result: Result?)
    }

    companion object {
        private const val PERMISSION_REQUEST_CAMERA = 1001
    }

    private var listener: OnFragmentInteractionListener? = null

    /**
     * Each access calls requireView, so these getters throw IllegalStateException before
     * onCreateView has returned or after the view is destroyed.
     */
    private val scannerView: ZXingScannerView get() = requireView().findViewById(R.id.scannerView)
    private val statusView: TextView get() = requireView().findViewById(R.id.statusView)
    private val permissionsButton: Button get() = requireView().findViewById(R.id.permissionsButton)

    private fun hasCameraPermission() : Boolean {
        // context!! throws if the fragment is not attached.
        return ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun launchAppSettingsActivity() {
        // Opens this app's system details page, the only place to grant a permission the system
        // will no longer prompt for. The flags keep that screen out of the back stack and recents.
        val settingsIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context?.packageName))
        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_NO_HISTORY
                or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context?.startActivity(settingsIntent)
    }

    private fun requestCameraPermission() {
        requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA)
    }

    private fun requestCameraPermissionIfNeeded() {
        // Three outcomes: permission already held, a denial that deserves an explanation first, or
        // a plain first-time request.
        if (hasCameraPermission()) {
            startScannerView()
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            // With no activity the builder stays null, so no dialog appears and the flow stops
            // here.
            val builder: AlertDialog.Builder? = activity?.let {
                AlertDialog.Builder(activity)
            }
            builder?.setTitle(R.string.qr_code_scanner_fragment_camera_permission_rationale_dialog_title)
                ?.setMessage(R.string.qr_code_scanner_fragment_camera_permission_rationale_dialog_message)
                ?.setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, _ ->
                    dialog.dismiss()
                    // Cancelling leaves a retry button; its click handler re-requests because the
                    // rationale flag is still true.
                    updateStatus(R.string.qr_code_scanner_fragment_camera_permission_retry_status_text, true, R.string.qr_code_scanner_fragment_button_retry_permission)
                }
                ?.setPositiveButton(R.string.qr_code_scanner_fragment_camera_permission_rationale_dialog_retry) { dialog: DialogInterface, _ ->
                    dialog.dismiss()
                    requestCameraPermission()
                }
            val dialog = builder?.create()
            dialog?.show()
        } else {
            requestCameraPermission()
        }
    }

    private fun startScannerView() {
        scannerView.setResultHandler(this)
        scannerView.startCamera()
        // Passing false hides the permissions button once scanning runs.
        updateStatus(R.string.qr_code_scanner_fragment_default_status_text, false)
    }

    /**
     * The button label defaults to the app settings text, matching the case where the click
     * handler launches settings.
     */
    private fun updateStatus(statusTextRes: Int, showButton: Boolean, buttonTextRes: Int = R.string.qr_code_scanner_fragment_button_app_settings) {
        statusView.setText(statusTextRes)
        statusView.visibility = View.VISIBLE

        if (showButton) {
            permissionsButton.setText(buttonTextRes)
            permissionsButton.visibility = View.VISIBLE
        } else {
            permissionsButton.visibility = View.GONE
        }
    }

    // region Result Handler

    override fun handleResult(rawResult: Result?) {
        // After onDetach the listener is null, so results arriving then are dropped.
        listener?.onScanComplete(rawResult)
    }

    // endregion

    // region Lifecycle Callbacks

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requestCameraPermissionIfNeeded()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Fails fast so a host without the listener is caught at attach time, not at the first
            // scan.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menu.clear()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_qr_code_scanner, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onPause() {
        super.onPause()
        // The camera is released on every pause; onResume restarts it only if permission is still
        // held.
        scannerView.stopCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQUEST_CAMERA -> {
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScannerView()
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    requestCameraPermissionIfNeeded()
                } else {
                    // A denial with no rationale means the system will not prompt again, so only
                    // the settings page can grant it.
                    updateStatus(R.string.qr_code_scanner_fragment_camera_permission_setting_page_status_text, true)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Covers returning from the settings page with the permission newly granted.
        if (hasCameraPermission()) {
            startScannerView()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        permissionsButton.setOnClickListener {
            // Re-requests while the system can still prompt; otherwise only the settings page can
            // change the permission.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                requestCameraPermission()
            } else {
                launchAppSettingsActivity()
            }
        }
    }

    // endregion
}
