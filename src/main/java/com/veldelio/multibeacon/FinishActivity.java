package com.veldelio.multibeacon;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of SysInfoActivity, the device information screen of the connection test; it uses only the
 * plain activity calls.
 */
public class FinishActivity extends AppCompatActivity {
}
