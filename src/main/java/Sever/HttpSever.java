package Sever;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import Model.TitleBar;
import fi.iki.elonen.NanoHTTPD;

/**
 * The phone's HTTP server that the hub downloads its firmware from during an update. It serves
 * the firmware file that TitleBar.getDir() names, shipped in the app's assets.
 */
public class HttpSever extends NanoHTTPD {
    /** The port the hub fetches the firmware from; the update frame carries only the IP. */
    public static final int PORT = 8080;
    private static HttpSever instance;
    private Context context;

    /**
     * NanoHTTPD opens the port only when start() is called, not here.
     */
    public HttpSever() {
        super(PORT);
    }

    public static synchronized HttpSever getInstance() {
        if (instance == null) {
            instance = new HttpSever();
        }
        return instance;
    }

    public void setContent(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Only the file name of TitleBar.getDir() is used. For example, a dir of "ota/hub.bin" is
        // served at /hub.bin from the assets root.
        String name = new File(TitleBar.getDir()).getName();
        // Every request gets 404 until setContent has been called, and so does any path other than
        // the firmware file's.
        if (context == null || !session.getUri().equals("/" + name)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        try {
            return newChunkedResponse(Response.Status.OK, "application/octet-stream", context.getAssets().open(name));
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
    }
}
