package ru.solrilia.chargerutility;

import android.app.Activity;

/** The charger screen. */
public class MainActivity extends Activity {
}
