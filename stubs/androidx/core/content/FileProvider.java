// Stand-in for AndroidX's FileProvider (served only as an AAR, which cannot be linked here): a
// provider that hands out content:// URIs for files under the roots its paths XML names
// (meta-data android.support.FILE_PROVIDER_PATHS: cache-path and files-path) and opens them for reading.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    /** The URI of file under the longest root that holds it. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            Map.Entry<String, File> best = null;
            for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
                String rootPath = root.getValue().getCanonicalPath();
                if ((path.startsWith(rootPath + "/") || path.equals(rootPath))
                        && (best == null || rootPath.length() > best.getValue().getCanonicalPath().length())) best = root;
            }
            if (best == null) throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            String relative = path.substring(Math.min(path.length(), best.getValue().getCanonicalPath().length() + 1));
            return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(best.getKey()) + "/" + Uri.encode(relative, "/")).build();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }

    private static Map<String, File> roots(Context context, String authority) throws IOException {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("No provider for " + authority);
        Map<String, File> roots = new LinkedHashMap<>();
        try (XmlResourceParser xml = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            if (xml == null) throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
            for (int type = xml.next(); type != XmlResourceParser.END_DOCUMENT; type = xml.next()) {
                if (type != XmlResourceParser.START_TAG) continue;
                File base = "cache-path".equals(xml.getName()) ? context.getCacheDir()
                    : "files-path".equals(xml.getName()) ? context.getFilesDir() : null;
                String path = xml.getAttributeValue(null, "path");
                if (base != null) roots.put(xml.getAttributeValue(null, "name"), path == null ? base : new File(base, path));
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
        return roots;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            String segment = uri.getPathSegments().get(0);
            File root = roots(getContext(), uri.getAuthority()).get(segment);
            if (root == null) throw new FileNotFoundException(uri.toString());
            File file = new File(root, uri.getPath().substring(segment.length() + 2)).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath() + "/")) throw new FileNotFoundException(uri.toString());
            // The mode argument is ignored and files always open read-only; AndroidX's
            // FileProvider opens them in the mode asked for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        // Only .apk gets its own type here; AndroidX looks any extension up in MimeTypeMap before
        // falling back to application/octet-stream.
        return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    /**
     * Gives null, where AndroidX returns a cursor with the file's display name and size.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    /**
     * Deletes nothing and gives 0; AndroidX deletes the file and returns 1 when it was removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
