/*
 * Declares an Activity subclass that adds no behavior of its own.
 */
package com.gartavel.silu.driver.web;

import android.app.Activity;

public class LocationActivity extends Activity {
}
