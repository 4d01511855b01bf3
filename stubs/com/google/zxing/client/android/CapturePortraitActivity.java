package com.google.zxing.client.android;

/**
 * Stand-in for the portrait capture screen of the ZXing barcode scanner app: the same capture,
 * held upright.
 */
public class CapturePortraitActivity extends CaptureActivity
{
}
