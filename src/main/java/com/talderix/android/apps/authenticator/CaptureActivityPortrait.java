package com.talderix.android.apps.authenticator;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The built-in barcode scanner, held in portrait by its manifest entry. It replies with the
 * scanned text in the extra SCAN_RESULT.
 */
public class CaptureActivityPortrait extends CaptureActivity {
}
