// Stand-in for iFlytek's speech SDK (not served by any registry).
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
