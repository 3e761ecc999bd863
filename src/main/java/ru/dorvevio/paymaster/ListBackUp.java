/*
 * Lists the .db files in a backup folder and returns the tapped file's name to the caller. The
 * flagInt extra chooses the app's internal files folder (1) or its external files folder (any
 * other value). loadB builds the list once in onCreate. The click listener sends the name back as
 * selFileName with RESULT_OK and closes the activity.
 */
package ru.dorvevio.paymaster;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ListBackUp extends AppCompatActivity {

    private Integer flagInt = 1;  // 1 - Внутренний, 2 - Внешний
    private ListView listB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_backup);
        setTitle(getString(R.string.stLab10));

        Bundle extras = getIntent().getExtras();
        // A missing flagInt key gives 1, the internal folder.
        flagInt = extras.getInt("flagInt", 1);	//Получаем данные из вызываемой формы

        listB = findViewById(R.id.listFiles);
        loadB();
        listB.requestFocus();
    }

    private void loadB() {
        File Fname = null;

        ArrayList<Map<String, Object>> data = new ArrayList<>();

        //Определяемся с папкой, где лежат резервные копии
        if (flagInt == 1)   {
            // The internal backup folder is created if absent, so a first run shows an empty list.
            Fname = new File(getFilesDir() + ComMod.dirBackupDB);
            if(!Fname.exists()) {
                Fname.mkdirs();
            }
        } else {
            // When external storage is not mounted, an empty path is used; it is not a directory,
            // so the list stays empty.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Fname = new File(getExternalFilesDir(null) + ComMod.dirBackupDB);
            } else {
                Fname = new File("");
            }
        }

        if (Fname.isDirectory()) {
            File[] fileList = Fname.listFiles();
            Map<String, Object> m;
            if (fileList != null) {
                for (File file : fileList) {
                    // Only names ending in .db are listed; the Name key is what both the row
                    // layout and the click handler read.
                    if ((file.exists()) && (file.getName().endsWith(".db"))) {
                        m = new HashMap<>();
                        m.put("Name", file.getName());
                        data.add(m);
                    }
                }
            }
        }

        String from[] = {"Name"};
        int to[] = {R.id.textNameFile};
        // создаем адаптер
        SimpleAdapter sAdapter = new SimpleAdapter(this, data, R.layout.name_row, from, to);
        // определяем список и присваиваем ему адаптер
        listB.setAdapter(sAdapter);
        // добавляем обработчик нажатий
        listB.setOnItemClickListener(itemClickListener);
    }

    // обработчик нажатий
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // Each list item is a HashMap built in loadB, so the cast holds and Name is always
            // present.
            HashMap<String, Object> outMap = (HashMap<String, Object>) parent.getItemAtPosition(position);

            String NameF = (outMap.get("Name")).toString();

            Intent intent;
            intent = new Intent();
            intent.putExtra("selFileName", NameF);

            setResult(RESULT_OK, intent);
            finish();
        }
    };
}
