/*
 * Activity that only does the base setup and loads no content.
 */
package com.obtenor.paint.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class FileChooserActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
