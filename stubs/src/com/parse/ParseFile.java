/*
 * Stand-in for the Parse SDK's file (see Parse.java): holds its bytes in the process.
 */
package com.parse;

public class ParseFile {
    private final byte[] data;

    public ParseFile(byte[] data) {
        this.data = data;
    }

    /**
     * Never fetches and never fails here, unlike the SDK.
     */
    public byte[] getData() throws ParseException {
        return data;
    }
}
