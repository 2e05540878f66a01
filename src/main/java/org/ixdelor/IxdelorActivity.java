/*
 * Empty AppCompatActivity subclass that adds no fields or behaviour.
 */
package org.ixdelor;

import android.support.v7.app.AppCompatActivity;

public class IxdelorActivity extends AppCompatActivity {
}
