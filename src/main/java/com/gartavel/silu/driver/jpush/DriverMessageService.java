/*
 * Declares the push SDK's common service under this app's package, adding nothing to
 * JCommonService.
 */
package com.gartavel.silu.driver.jpush;

import cn.jpush.android.service.JCommonService;

public class DriverMessageService extends JCommonService {
}
