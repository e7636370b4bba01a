/*
 * Maps file names to MIME type strings by their lowercased extension, using read-only tables built
 * once in the static initializer when the class loads. getMimeType takes the text after the last
 * dot, lowercases it and looks it up in EXTENSION_TO_MIME; for gz and bz2 it first checks whether
 * the rest of the name ends in .tar and, if so, looks up a two-part key instead. Unknown, missing
 * or null extensions give null. The same block also builds fixed sets of RealMedia and document
 * MIME strings.
 */
package nextapp.sp.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public final class MimeTypes {

    /**
     * The two RealMedia MIME strings, which are also the values mapped from rm and rmvb below.
     */
    private static final Set<String> REALMEDIA_TYPES;

    /**
     * Lowercase extension, without its leading dot, to MIME type; keys containing a dot, such as
     * tar.gz, are reached only through the tar check in getMimeType.
     */
    private static final Map<String, String> EXTENSION_TO_MIME;

    /**
     * Extensions that trigger the two-part lookup; only gz and bz2 are in it.
     */
    private static final Collection<String> TAR_COMPRESSED_EXTENSIONS;

    /**
     * MIME strings for document formats, fixed once the static block has run.
     */
    private static final Collection<String> DOCUMENT_MIME_TYPES;

    /**
     * Trace for "Backup.tar.gz": the extension gz is in TAR_COMPRESSED_EXTENSIONS and
     * stripExtension leaves "Backup.tar", so the key becomes "tar.gz" and the result is
     * application/x-compressed-tar. The .tar test is case-sensitive while the extension is
     * lowercased, so "B.TAR.GZ" falls back to gz and yields application/x-gzip. A null name gives
     * a null extension, which misses both lookups and returns null.
     */
    public static String getMimeType(String fileName) {
        String ext = FileUtils.getExtension(fileName, true);
        // Compressed tarballs such as "name.tar.gz" map by their double extension.
        if (TAR_COMPRESSED_EXTENSIONS.contains(ext) && FileUtils.stripExtension(fileName).endsWith(".tar")) {
            ext = "tar." + ext;
        }
        String mimeType = EXTENSION_TO_MIME.get(ext);
        return mimeType;
    }

    /**
     * HashMap that stores one value under every key of an array, so aliases such as jpg and jpeg
     * share a single line; a later put of the same key replaces the earlier value.
     */
    private static class ExtensionMap<K, V> extends HashMap<K, V> {

        private void putForKeys(final K[] keys, final V value) {
            for (K key : keys) {
                put(key, value);
            }
        }
    }

    static {
        // Runs once at class load, after which every table is wrapped read-only; getMimeType reads
        // EXTENSION_TO_MIME and TAR_COMPRESSED_EXTENSIONS, so both must be assigned here.
        Set<String> realmediaTypes = new HashSet<String>();
        realmediaTypes.add("application/vnd.rn-realmedia");
        realmediaTypes.add("application/vnd.rn-realmedia-vbr");
        REALMEDIA_TYPES = Collections.unmodifiableSet(realmediaTypes);
        ExtensionMap<String, String> m = new ExtensionMap<String, String>();
        m.putForKeys(new String[]{"3gp", "3gpp"}, "video/3gpp");
        m.putForKeys(new String[]{"7z"}, "application/x-7z-compressed");
        m.putForKeys(new String[]{"aac"}, "audio/aac");
        m.putForKeys(new String[]{"apk"}, "application/vnd.android.package-archive");
        m.putForKeys(new String[]{"atom"}, "application/atom+xml");
        m.putForKeys(new String[]{"avi"}, "video/x-msvideo");
        m.putForKeys(new String[]{"bmp"}, "image/bmp");
        m.putForKeys(new String[]{"bsh"}, "text/x-beanshell");
        m.putForKeys(new String[]{"bz2"}, "application/bzip2");
        m.putForKeys(new String[]{"cab"}, "application/vnd.ms-cab-compressed");
        m.putForKeys(new String[]{"csv"}, "text/csv");
        m.putForKeys(new String[]{"db"}, "application/x-sqlite3");
        m.putForKeys(new String[]{"deb"}, "application/x-deb");
        m.putForKeys(new String[]{"dex", "odex"}, "application/octet-stream");
        m.putForKeys(new String[]{"doc", "dot"}, "application/msword");
        m.putForKeys(new String[]{"docx", "docm"},
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        m.putForKeys(new String[]{"divx"}, "video/x-divx");
        m.putForKeys(new String[]{"dmg"}, "application/x-apple-diskimage");
        m.putForKeys(new String[]{"epub"}, "application/epub+zip");
        m.putForKeys(new String[]{"exe", "dll"}, "application/x-msdownload");
        m.putForKeys(new String[]{"flac"}, "audio/flac");
        m.putForKeys(new String[]{"flv"}, "video/x-flv");
        m.putForKeys(new String[]{"gif"}, "image/gif");
        m.putForKeys(new String[]{"gnumeric"}, "application/x-gnumeric");
        m.putForKeys(new String[]{"gpx"}, "application/gpx+xm");
        m.putForKeys(new String[]{"gz", "gzip"}, "application/x-gzip");
        m.putForKeys(new String[]{"html", "htm"}, "text/html");
        m.putForKeys(new String[]{"ico"}, "image/vnd.microsoft.icon");
        m.putForKeys(new String[]{"iso"}, "application/x-iso9660-image");
        m.putForKeys(new String[]{"jpeg", "jpg", "jpe", "jps"}, "image/jpeg");
        m.putForKeys(new String[]{"jar", "ear", "war"}, "application/java-archive");
        m.putForKeys(new String[]{"js"}, "text/javascript");
        m.putForKeys(new String[]{"kml"}, "application/vnd.google-earth.kml+xml");
        m.putForKeys(new String[]{"m3u", "m3u8"}, "application/x-mpegurl");
        m.putForKeys(new String[]{"m4a"}, "audio/mp4");
        m.putForKeys(new String[]{"mkv"}, "video/x-matroska");
        m.putForKeys(new String[]{"mobi"}, "application/x-mobipocket-ebook");
        m.putForKeys(new String[]{"mp3"}, "audio/mpeg");
        m.putForKeys(new String[]{"mp4", "m4v"}, "video/mp4");
        m.putForKeys(new String[]{"mpeg", "mp2", "mpa", "mpe", "mpg", "mpv2"}, "video/mpeg");
        m.putForKeys(new String[]{"m2ts", "mts", "ts"}, "video/mp2t");
        m.putForKeys(new String[]{"mov"}, "video/quicktime");
        m.putForKeys(new String[]{"mpo"}, "image/mpo");
        m.putForKeys(new String[]{"odt"}, "application/vnd.oasis.opendocument.text");
        m.putForKeys(new String[]{"ods"}, "application/application/vnd.oasis.opendocument.spreadsheet");
        m.putForKeys(new String[]{"odp"}, "application/vnd.oasis.opendocument.presentation");
        m.putForKeys(new String[]{"odg"}, "application/vnd.oasis.opendocument.graphics");
        m.putForKeys(new String[]{"ogg", "oga"}, "audio/ogg");
        m.putForKeys(new String[]{"ogv"}, "video/ogg");
        m.putForKeys(new String[]{"pdf"}, "application/pdf");
        m.putForKeys(new String[]{"png", "pns"}, "image/png");
        m.putForKeys(new String[]{"pls"}, "audio/x-scpls");
        m.putForKeys(new String[]{"ps"}, "application/postscript");
        m.putForKeys(new String[]{"ppt", "pot", "pps"}, "application/vnd.ms-powerpoint");
        m.putForKeys(new String[]{"pptx", "pptm"},
                "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        m.putForKeys(new String[]{"ra", "ram"}, "audio/x-pn-realaudio");
        m.putForKeys(new String[]{"rm"}, "application/vnd.rn-realmedia");
        m.putForKeys(new String[]{"rmvb"}, "application/vnd.rn-realmedia-vbr");
        m.putForKeys(new String[]{"rpm"}, "application/x-rpm");
        m.putForKeys(new String[]{"rv"}, "video/vnd.rn-realvideo");
        m.putForKeys(new String[]{"rss"}, "application/rss+xml");
        m.putForKeys(new String[]{"rtf"}, "application/rtf");
        m.putForKeys(new String[]{"sh"}, "application/x-sh");
        m.putForKeys(new String[]{"svg"}, "image/svg+xml");
        m.putForKeys(new String[]{"srt"}, "application/x-subrip");
        m.putForKeys(new String[]{"smil"}, "application/smil+xml");
        m.putForKeys(new String[]{"swf"}, "application/x-shockwave-flash");
        m.putForKeys(new String[]{"tar"}, "application/x-tar");
        // getExtension never returns text containing a dot, so getMimeType builds tar.gz and
        // tar.bz2 itself, while tgz, tbz2 and tbz match as single extensions.
        m.putForKeys(new String[]{"tar.gz", "tgz"}, "application/x-compressed-tar");
        m.putForKeys(new String[]{"tar.bz2", "tbz2", "tbz"}, "application/x-bzip-compressed-tar");
        m.putForKeys(new String[]{"tiff", "tif"}, "image/tiff");
        m.putForKeys(new String[]{"ttf"}, "application/x-font-ttf");
        m.putForKeys(new String[]{"torrent"}, "application/x-bittorrent");
        m.putForKeys(new String[]{"txt", "text", "c", "cc", "cpp", "h", "java", "ini", "properties",
                "prop", "rc", "conf", "info", "nfo", "inf", "sub", "php", "pl", "py"}, "text/plain");
        m.putForKeys(new String[]{"vcf"}, "text/x-vcard");
        m.putForKeys(new String[]{"wav"}, "audio/wav");
        m.putForKeys(new String[]{"webm"}, "video/webm");
        m.putForKeys(new String[]{"webp"}, "image/webp");
        m.putForKeys(new String[]{"wma"}, "audio/x-ms-wma");
        m.putForKeys(new String[]{"wmv"}, "video/x-ms-wmv");
        m.putForKeys(new String[]{"woff"}, "application/x-woff");
        m.putForKeys(new String[]{"xcf"}, "image/xcf");
        m.putForKeys(new String[] {"xls", "xla", "xlc", "xlm", "xlt", "xlw"}, "application/vnd.ms-excel");
        m.putForKeys(new String[] {"xlsx", "xlsm"},
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // Because put replaces, rss and atom end up mapped to text/xml here rather than to the
        // application types set earlier; moving this line above those would change the result.
        m.putForKeys(new String[]{"xml", "rss", "atom"}, "text/xml");
        m.putForKeys(new String[] {"z"}, "application/x-compress");
        m.putForKeys(new String[]{"zip"}, "application/zip");
        m.put("rar", "application/x-rar-compressed");
        // Multi-part RAR volumes: r00 to r99.
        for (int i = 0; i < 100; i++) {
            // Values of i below 10 get an extra zero so every key has two digits: 5 gives r05, 42
            // gives r42.
            m.put((i < 10 ? "r0" : "r") + i, "application/x-rar-compressed");
        }
        // Wrapping blocks writes through this field; the local map m is not kept anywhere else.
        EXTENSION_TO_MIME = Collections.unmodifiableMap(m);
        // Only gz and bz2 are listed, so names such as x.tar.gzip skip the two-part lookup and map
        // by their own extension, here to application/x-gzip.
        Collection<String> tc = new HashSet<String>();
        tc.add("gz");
        tc.add("bz2");
        TAR_COMPRESSED_EXTENSIONS = Collections.unmodifiableCollection(tc);
        // Membership uses String equality, so a getMimeType result is found here only when spelled
        // exactly as one of these entries.
        Collection<String> documentMimeTypes = new HashSet<String>();
        documentMimeTypes.add("application/epub+zip");
        documentMimeTypes.add("application/x-gnumeric");
        documentMimeTypes.add("application/vnd.google-earth.kml+xml");
        documentMimeTypes.add("application/gpx+xm");
        documentMimeTypes.add("application/vnd.ms-excel");
        documentMimeTypes.add("application/vnd.ms-powerpoint");
        documentMimeTypes.add("application/msword");
        documentMimeTypes.add("application/vnd.oasis.opendocument.graphics");
        documentMimeTypes.add("application/vnd.oasis.opendocument.presentation");
        documentMimeTypes.add("application/application/vnd.oasis.opendocument.spreadsheet");
        documentMimeTypes.add("application/vnd.oasis.opendocument.text");
        documentMimeTypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        documentMimeTypes.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        documentMimeTypes.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        documentMimeTypes.add("application/pdf");
        documentMimeTypes.add("application/postscript");
        documentMimeTypes.add("application/rss+xml");
        documentMimeTypes.add("application/rtf");
        DOCUMENT_MIME_TYPES = Collections.unmodifiableCollection(documentMimeTypes);
    }
}
