/* Stand-in for Google Play services' vision Barcode (not served by any registry): one decoded code. */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public String rawValue;
    public String displayValue;

    Barcode(String rawValue) {
        this.rawValue = rawValue;
        this.displayValue = rawValue;
    }
}
