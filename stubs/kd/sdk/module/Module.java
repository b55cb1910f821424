// Stand-in for the SDK's module type, a marker.
package kd.sdk.module;

public interface Module {
}
