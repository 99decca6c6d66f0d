// Stand-in for play-services-oss-licenses, which no registry here serves: a screen that lists the
// libraries the app is built with and their licences, a line each from res/raw/open_source_licenses.txt.
package com.google.android.gms.oss.licenses

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.applovin.apps.test.playables.R

class OssLicensesMenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val libraries = resources.openRawResource(R.raw.open_source_licenses).bufferedReader().use { it.readLines() }
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, libraries)
        })
    }
}
