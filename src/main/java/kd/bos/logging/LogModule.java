/*
 * Empty class that declares this logging package as an SDK module.
 */
package kd.bos.logging;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.logging", desc = "系统日志")
public class LogModule implements Module {

}
