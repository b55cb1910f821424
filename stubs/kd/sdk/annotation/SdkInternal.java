// Stand-in for the SDK's marker of internal API.
package kd.sdk.annotation;

public @interface SdkInternal {
}
