/*
 * Runs the activation screen. onCreate shows the demo days used against ComMod.demoDayCount and
 * wires the buy button. The click handler asks BillingStub for a purchase id for this package. A
 * returned id is stored under "orgid" in the preferences named by ComMod.options and passed to
 * ComMod. The screen then finishes with RESULT_OK so the screen that opened it can react.
 */
package ru.dorvevio.paymaster;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import billing.BillingStub;

/**
 * Activation screen. It shows the demo state and asks the billing service for the purchase. A paid
 * purchase's id becomes the org id, kept in the "options" preferences and in ComMod.
 */
public class Billing extends AppCompatActivity {

    private final ComMod comMod = new ComMod();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing);
        setTitle(getString(R.string.stActivProg));

        ((TextView) findViewById(R.id.textInfo)).setText(
                getString(R.string.stDemoState, ComMod.getDeltaDemo(), ComMod.demoDayCount));
        Button butBuy = findViewById(R.id.butBuy);
        butBuy.setOnClickListener(listBuy);
    }

    private final View.OnClickListener listBuy = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null id means nothing was paid. The user only gets a toast, and the screen stays
            // open with no preference or ComMod change.
            String purchaseId = BillingStub.purchase(getPackageName());
            if (purchaseId == null) {
                Toast.makeText(Billing.this, getString(R.string.stNotPaid), Toast.LENGTH_LONG).show();
                return;
            }
            SharedPreferences.Editor editor = getSharedPreferences(ComMod.options, MODE_PRIVATE).edit();
            editor.putString("orgid", purchaseId);
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background, so a read right after finish already sees the new org id.
            editor.apply();
            comMod.setOrgID(purchaseId);
            setResult(RESULT_OK);
            finish();
        }
    };
}
