package ctrip.android.bundle.framework;

// Stand-in for the host's bundle framework: keeps each bundle as an APK file in one folder of the
// host app, set by init.

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class BundleCore {
    private static final BundleCore instance = new BundleCore();
    private File bundleDir;

    public static BundleCore getInstance() {
        return instance;
    }

    public void init(Context context) {
        bundleDir = context.getDir("bundles", Context.MODE_PRIVATE);
    }

    public File getBundleFile(String location) {
        return new File(bundleDir, location + ".apk");
    }

    public void updateBundle(String location, InputStream inputStream) throws BundleException {
        try {
            Files.copy(inputStream, getBundleFile(location).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new BundleException("bundle " + location + " not installed", e);
        }
    }
}
