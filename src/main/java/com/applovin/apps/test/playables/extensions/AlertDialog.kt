package com.applovin.apps.test.playables.extensions

import android.app.AlertDialog
import android.content.Context

/**
 * Shows the message with the details under it, and an OK button that dismisses it.
 */
fun showAlertDialog(context: Context, messageResourceId: Int, details: String) {
    AlertDialog.Builder(context)
            .setMessage(context.getString(messageResourceId) + "\n\n" + details)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
}
