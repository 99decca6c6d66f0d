/*
 * Tests the QR scanner fragment that the main screen opens: opening on launch, leaving it with
 * back or after a read, starting the camera when permission is held, and the camera permission
 * flow. That flow covers the rationale dialog, the retry button and the link to the app's
 * settings. Permission answers are simulated by calling onRequestPermissionsResult with the last
 * request that Robolectric recorded.
 */
package com.applovin.apps.test.playables

import android.Manifest.permission.CAMERA
import android.content.DialogInterface.*
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.hardware.Camera
import android.provider.Settings
import android.view.*
import android.widget.*
import com.applovin.apps.test.playables.ui.MainActivity
import com.applovin.apps.test.playables.utils.UserSettingsManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class ScannerTest : AppTest() {

    // These helpers assume the scanner fragment is open; otherwise the !! throws a
    // NullPointerException.
    private fun MainActivity.status() = scanner()!!.requireView().findViewById<TextView>(R.id.statusView).text.toString()
    private fun MainActivity.permissionsButton() = scanner()!!.requireView().findViewById<Button>(R.id.permissionsButton)
    // Null when no permission request was made, which the held-permission test relies on.
    private fun MainActivity.requestedPermissions() = shadowOf(this).lastRequestedPermission?.requestedPermissions

    private fun MainActivity.denyCamera() {
        val request = shadowOf(this).lastRequestedPermission
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        idle()
    }

    @Test
    fun scanOnLaunchOpensTheScannerOverTheMainScreen() {
        // Set before start, so the activity sees it when it is created.
        UserSettingsManager.getInstance(context).showScanOnLaunch.put(true)
        val activity = start()
        assertNotNull(activity.scanner())
        // The scan button still showing means the scanner sits over the main screen rather than
        // replacing it.
        assertTrue(activity.findViewById<Button>(R.id.scanButton).isShown)
    }

    @Test
    fun scanOpensTheScannerBackReturnsAndACodeReadReturnsWithScanningDisabled() {
        val activity = start()
        activity.openScanner()
        activity.onBackPressed()
        idle()
        assertNull(activity.scanner())
        activity.openScanner().handleResult(null)
        // Checked before idling: right after a read, the progress bar shows and scanning is
        // disabled.
        assertEquals(View.VISIBLE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)
        assertFalse(activity.findViewById<Button>(R.id.scanButton).isEnabled)
        idle()
        assertNull(activity.scanner())
    }

    @Test
    fun heldPermissionStartsTheCamera() {
        shadowOf(context).grantPermissions(CAMERA)
        // Registers one camera, so the scanner has a device to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val activity = start()
        val scanner = activity.openScanner()
        // Waits until the scanner view gains a child view.
        idleUntil { scanner.requireView().findViewById<ViewGroup>(R.id.scannerView).childCount > 0 }
        assertEquals(context.getString(R.string.qr_code_scanner_fragment_default_status_text), activity.status())
        assertEquals(View.GONE, activity.permissionsButton().visibility)
        assertNull(activity.requestedPermissions())
    }

    @Test
    fun afterADenialTheRationaleRetriesOrLeavesARetryButton() {
        val activity = start()
        // With the rationale flag set, opening the scanner shows the rationale dialog before any
        // request is made.
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        activity.openScanner()
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertArrayEquals(arrayOf(CAMERA), activity.requestedPermissions())

        activity.denyCamera()
        // Declining the rationale after a denial leaves the retry status text and a visible retry
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(context.getString(R.string.qr_code_scanner_fragment_camera_permission_retry_status_text), activity.status())
        assertEquals(context.getString(R.string.qr_code_scanner_fragment_button_retry_permission), activity.permissionsButton().text)
        assertEquals(View.VISIBLE, activity.permissionsButton().visibility)
    }

    @Test
    fun aMissingPermissionIsAskedForAndWhenDeniedForGoodLeadsToTheAppSettings() {
        val activity = start()
        activity.openScanner()
        assertArrayEquals(arrayOf(CAMERA), activity.requestedPermissions())
        // Without the rationale flag, a denial leads to the status that points to the settings
        // page.
        activity.denyCamera()
        assertEquals(context.getString(R.string.qr_code_scanner_fragment_camera_permission_setting_page_status_text), activity.status())
        activity.permissionsButton().performClick()
        val settings = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent targets this app through a package: URI.
        assertEquals("package:" + context.packageName, settings.dataString)
    }
}
