// Stand-in for android_extend's ExtByteArrayOutputStream (com.guo.android_extend.java), which no
// registry serves: a ByteArrayOutputStream whose bytes can be read back.
package com.guo.android_extend.java;

import java.io.ByteArrayOutputStream;

public class ExtByteArrayOutputStream extends ByteArrayOutputStream {
    public byte[] getByteArray() {
        return toByteArray();
    }
}
