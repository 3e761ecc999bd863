/*
 * Lets the user email a report. The incoming intent gives the report name, which prefills the
 * subject and body, and the path of a file in repFileOutBox. On send, an ACTION_SEND intent with
 * the edited fields goes out. When the file exists it is attached as a content URI from
 * FileProvider, whose authority is the package name. The screen closes once the chooser starts.
 */
package ru.dorvevio.paymaster;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * No address is filled in; the user types it into editMail before pressing butRun.
 */
public class SendMail extends AppCompatActivity {

    private final ComMod comMod = new ComMod();
    private EditText address,subject,emailtext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_mail);

        address = findViewById(R.id.editMail);
        subject = findViewById(R.id.editMailSub);
        emailtext  = findViewById(R.id.editMailText);
        Button butRun = findViewById(R.id.butRun);

        butRun.setOnClickListener(listSend);

        Intent intent = getIntent();
        repName = intent.getStringExtra("repName");
        repFile = intent.getStringExtra("repFile");
        // repFileOut starts as a copy of repFile, but only repFileOutBox is used for the
        // attachment.
        repFileOut = repFile;
        repFileOutBox = intent.getStringExtra("repFileOutBox");

        Log.i("REP M","repName "+ repName);
        Log.i("REP M","repFile "+ repFile);
        Log.i("REP M","repFileOut "+ repFileOut);
        Log.i("REP M","repFileOutBox "+ repFileOutBox);

        // Subject and body get the same text, the stLabRep29 label, " : ", then the report name; a
        // missing name shows as "null".
        subject.setText(getString(R.string.stLabRep29) + " : " + repName);
        emailtext.setText(getString(R.string.stLabRep29) + " : " + repName);

    }

    private String repFile;
    private String repName;
    private String repFileOut;
    private String repFileOutBox;

    @Override
    protected void onResume() {
        super.onResume();
    }

    private View.OnClickListener listSend = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.i("SendFile", "Start" );

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // Grants read access on the attached content URI to the app that handles the send.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            emailIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    new String[]{address.getText().toString()}
            );
            emailIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    subject.getText().toString()
            );
            emailIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    emailtext.getText().toString()
            );

            // A null path sends without an attachment and no message. A path to a missing file
            // shows stMes23 but still sends without an attachment.
            if (repFileOutBox != null) {
                File file = new File(repFileOutBox);
                Log.i("SendFile", repFileOutBox);
                if (file.exists()) {
                    Uri fileUri = FileProvider.getUriForFile(
                            SendMail.this,
                            getApplicationContext()
                                    .getPackageName(),
                            file
                    );

                    Log.i("SendFile", fileUri.toString());
                    emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                } else {
                    Toast.makeText(SendMail.this, getString(R.string.stMes23), Toast.LENGTH_LONG).show();
                }
            }
            Log.i("SendFile", "Start 2" );
            // The chooser lets the user pick a mail app. finish runs right after, so this screen
            // never waits for the send result.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.stLabRep30)));
            finish();
        }
    };
}
