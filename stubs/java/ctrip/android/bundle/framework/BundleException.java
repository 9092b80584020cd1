package ctrip.android.bundle.framework;

// Stand-in for the host's bundle framework: a bundle that could not be installed.
public class BundleException extends Exception {
    public BundleException(String message, Throwable cause) {
        super(message, cause);
    }
}
