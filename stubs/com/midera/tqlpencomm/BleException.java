// Stand-in for the pen SDK's BleException (com.midera.tqlpencomm), which no registry serves: a
// Bluetooth failure with its description.
package com.midera.tqlpencomm;

public class BleException extends Exception {
    private final String description;

    public BleException(String description) {
        super(description);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
