package ru.branetia.autolog.scan;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Capture screen for the receipt QR code; the scanned text comes back to the caller through
 * IntentIntegrator.parseActivityResult.
 */
public class ScanBillActivity extends CaptureActivity {
}
