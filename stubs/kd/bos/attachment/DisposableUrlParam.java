// Stand-in of the platform: the parameters of a one-off attachment download link.
package kd.bos.attachment;

public class DisposableUrlParam {

    private final String url;

    private final String name;

    private final long expireTime;

    private final Object extParam;

    public DisposableUrlParam(String url, String name, long expireTime, Object extParam) {
        this.url = url;
        this.name = name;
        this.expireTime = expireTime;
        this.extParam = extParam;
    }

    public String getUrl() {
        return url;
    }
}
