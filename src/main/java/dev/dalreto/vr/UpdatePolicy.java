package dev.dalreto.vr;

import java.net.URI;

/**
 * The rules a downloaded update must pass: https to one of four github hosts,
 * release tags of the form vX.Y.Z compared as numbers (no string compares on
 * a release name), and a sha256 digest in github's format.
 */
final class UpdatePolicy {
    static final String REPOSITORY = "example-maker/JakAndDaxter-Quest-VR";
    static final String LATEST = "https://api.github.com/repos/" + REPOSITORY + "/releases/latest";
    static final String PAGE = "https://github.com/" + REPOSITORY + "/releases/latest";
    /** Largest apk download accepted: 256 MB. */
    static final long MAX_APK = 256L << 20;
    /** Largest pc zip download accepted: 2 GB. */
    static final long MAX_PC_ZIP = 2L << 30;

    private UpdatePolicy() {
    }

    /** True for an https url, without user info or another port, on an allowed github host. */
    static boolean allowedUrl(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            // Hosts must match exactly; subdomains do not pass. An explicit :443 is allowed. A
            // host that does not parse is null and fails the compare.
            return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("api.github.com".equals(host) || "github.com".equals(host)
                    || "release-assets.githubusercontent.com".equals(host)
                    || "objects.githubusercontent.com".equals(host));
        } catch (Exception malformed) {
            return false;
        }
    }

    /** The apk asset name for a release tag, or null when the tag is not vX.Y.Z. */
    static String asset(String tag) {
        int[] v = tag != null && tag.startsWith("v") ? version(tag.substring(1)) : null;
        return v == null ? null : "DalreToVR-" + tag.substring(1) + ".apk";
    }

    /** The pc package asset name for a release tag, or null when the tag is not vX.Y.Z. */
    static String pcAsset(String tag) {
        int[] v = tag != null && tag.startsWith("v") ? version(tag.substring(1)) : null;
        return v == null ? null : "DalreToVR-" + tag.substring(1) + "-windows.zip";
    }

    /**
     * True only when {@code tag} names a strictly newer release than
     * {@code installed}. Both sides must parse or the answer is false.
     */
    static boolean newer(String tag, String installed) {
        int[] release = tag != null && tag.startsWith("v") ? version(tag.substring(1)) : null;
        int[] current = version(installed);
        if (release == null || current == null) return false;
        // Compared as numbers, major then minor then patch: v1.10.0 is newer than 1.9.9. An equal
        // version is not newer.
        for (int i = 0; i < 3; i++) {
            if (release[i] != current[i]) return release[i] > current[i];
        }
        return false;
    }

    /** True for a digest in github's "sha256:<64 hex>" form. */
    static boolean digest(String digest) {
        return digest != null && digest.matches("sha256:[0-9a-fA-F]{64}");
    }

    private static int[] version(String s) {
        // No leading zeros and at most six digits per part, so Integer.parseInt cannot overflow.
        // "1.02.3" and suffixes such as "-beta" are rejected.
        if (s == null || !s.matches("(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})")) return null;
        String[] parts = s.split("\\.");
        return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2])};
    }
}
