// Stand-in for the SDK's marker of public API.
package kd.sdk.annotation;

public @interface SdkPublic {
}
