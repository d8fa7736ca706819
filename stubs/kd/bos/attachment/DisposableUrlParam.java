// Stand-in of the platform: the parameters of a one-off attachment download link; only the address is kept.
package kd.bos.attachment;

public class DisposableUrlParam {

    private final String url;

    public DisposableUrlParam(String url, String name, long expireTime, Object extParam) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
