package com.google.zxing.client.android.camera;

/**
 * Stand-in for the front light setting of the ZXing barcode scanner app, which no registry
 * serves: the light is on, off, or switched by the ambient light.
 */
public enum FrontLightMode
{
	ON, AUTO, OFF
}
