package app.util;

/** Answers whether the SDK may use location; FeatureGate is the implementation. */
public interface PermissionChecker {
}
