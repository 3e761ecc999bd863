/*
 * Shows an about screen whose info text is the stVersion string formatted with the installed
 * package's versionName.
 */
package ru.dorvevio.paymaster;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and the version read from the package.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setTitle(getString(R.string.stAbout));

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the screen still opens and the version is filled in as
            // an empty string.
            version = "";
        }
        ((TextView) findViewById(R.id.textInfo)).setText(getString(R.string.stVersion, version));
    }
}
