// Shell so that the core compiles; its owner helper replaces this file.
package com.vallerio.instant;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
}
