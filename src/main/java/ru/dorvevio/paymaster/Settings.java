/*
 * Android settings screen that shows three text values and three on/off flags stored in the
 * private shared preferences file named by ComMod.options. Each time the screen comes to the
 * foreground it reloads them, and the save button writes them back under the same keys. It then
 * returns RESULT_OK to the caller and closes.
 */
package ru.dorvevio.paymaster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

public class Settings extends AppCompatActivity {

    TextView name1, name2, valuta;
    SwitchCompat switchDiv, switchOrder, switchGroup;
    Button butSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        name1 = findViewById(R.id.editName1);
        name2 = findViewById(R.id.editName2);
        valuta = findViewById(R.id.editValuta);
        switchDiv = findViewById(R.id.switchDiv);
        switchOrder= findViewById(R.id.switchOrder);
        switchGroup= findViewById(R.id.switchGroup);
        butSave = findViewById(R.id.butSaveSettings);

        butSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the fields every time the screen returns
        // to the foreground. Missing keys show as empty text and unchecked switches.
        SharedPreferences sharedPref = getSharedPreferences(ComMod.options, Context.MODE_PRIVATE);
        name1.setText(sharedPref.getString("name1", ""));
        name2.setText(sharedPref.getString("name2", ""));
        valuta.setText(sharedPref.getString("valuta", ""));
        switchDiv.setChecked(sharedPref.getBoolean("div", false));
        switchOrder.setChecked(sharedPref.getBoolean("order", false));
        switchGroup.setChecked(sharedPref.getBoolean("group", false));
    }

    protected void saveSettings(){
        SharedPreferences sharedPref = getSharedPreferences(ComMod.options, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putString("name1", name1.getText().toString());
        ed.putString("name2", name2.getText().toString());
        ed.putString("valuta", valuta.getText().toString());
        ed.putBoolean("div", switchDiv.isChecked());
        ed.putBoolean("order", switchOrder.isChecked());
        ed.putBoolean("group", switchGroup.isChecked());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads in this process see the new values.
        ed.apply();
        // The caller can check RESULT_OK to know the settings were saved. Leaving with Back gives
        // the default canceled result instead.
        setResult(RESULT_OK, new Intent());
        finish();
    }

}
