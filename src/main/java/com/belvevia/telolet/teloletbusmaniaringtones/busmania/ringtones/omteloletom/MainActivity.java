/*
 * Builds a plain ListView of screen titles in code, with no layout file, and starts the screen
 * class at the same position when a row is tapped.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles and opens the chosen one. The audio
 * screens name it as their parent for Up (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * SCREENS and TITLES are parallel arrays: entry i of each belongs to the same screen, so a new
     * screen goes into both at the same index.
     */
    static final Class<?>[] SCREENS = {
            Audio111290.class, Audio111296.class, Audio111299.class, Audio111300.class, Audio111301.class,
            Audio111325.class, Audio111331.class, Audio111334.class, Audio111343.class
    };
    static final int[] TITLES = {
            R.string.Audio111290_activity_title,
            R.string.Audio111296_activity_title,
            R.string.Audio111299_activity_title,
            R.string.Audio111300_activity_title,
            R.string.Audio111301_activity_title,
            R.string.Audio111325_activity_title,
            R.string.Audio111331_activity_title,
            R.string.Audio111334_activity_title,
            R.string.Audio111343_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are read from resources at runtime, so they follow the device's language.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes SCREENS directly; for example, the third row opens
                // Audio111299.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
