package flipboard.util;

/** An image to upload: the URL the server reserved for it and the prepared local file. */
public class ImageUploadRequest {
    public final String url;
    public final String path;

    public ImageUploadRequest(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
