// Stand-in for iFlytek's speech SDK (not served by any registry).
package com.iflytek.cloud;

public class SpeechError extends Exception {
    public SpeechError(int errorCode) {
        super("speech error " + errorCode);
    }

    /**
     * Fixed text, unlike the SDK's.
     */
    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() : "speech error";
    }
}
