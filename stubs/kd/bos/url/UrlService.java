// Stand-in of the platform: the domain context is the local folder of the temp files, as a file URL.
package kd.bos.url;

import java.io.File;

public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = new File(System.getProperty("java.io.tmpdir")).toURI().toString();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
