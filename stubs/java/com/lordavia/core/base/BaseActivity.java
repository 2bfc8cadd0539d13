// Stand-in for the maker's common library (com.lordavia.core), which no registry serves.
package com.lordavia.core.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
