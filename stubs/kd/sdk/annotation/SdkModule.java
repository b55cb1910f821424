// Stand-in for the SDK's module marker.
package kd.sdk.annotation;

public @interface SdkModule {
	String name();

	String desc();
}
