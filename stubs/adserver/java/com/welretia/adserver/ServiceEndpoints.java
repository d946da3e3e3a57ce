/*
 * STAND-IN endpoints for the HTTP task library (me.welletec.whatswebbycreasoft.service), which
 * names no server of its own: its example and tests point BATask at these. Each answer is built
 * from the request.
 *   /service/object              JSON object: the method, the parameters (query and form) and the raw body
 *   /service/array               JSON array: one {"name","value"} per parameter
 *   /service/text                text: the method and the parameters
 *   /service/image.png?w=&h=     a PNG image of that size
 *   /service/file/NAME?size=N    N bytes (a..z repeated), for downloads
 *   /service/upload              a multipart upload: answers with the uploaded file's name and size
 */
package com.welretia.adserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.imageio.ImageIO;

final class ServiceEndpoints implements AdServer.Handler {

    @Override
    public AdServer.Response handle(AdServer server, AdServer.Request r) throws Exception {
        String what = r.path.substring("/service/".length());
        if (what.equals("object")) {
            return json("{" + q("method") + ":" + q(r.method) + "," + q("params") + ":" + params(r, false)
                    + "," + q("body") + ":" + q(r.body) + "}");
        }
        if (what.equals("array")) {
            return json(params(r, true));
        }
        if (what.equals("text")) {
            return AdServer.Response.text("text/plain; charset=utf-8", r.method + " " + r.params);
        }
        if (what.equals("image.png")) {
            BufferedImage image = new BufferedImage(Integer.parseInt(r.param("w", "1")),
                    Integer.parseInt(r.param("h", "1")), BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new AdServer.Response(200, "image/png", png.toByteArray());
        }
        if (what.startsWith("file/")) {
            byte[] data = new byte[Integer.parseInt(r.param("size", "0"))];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) ('a' + i % 26);
            }
            return new AdServer.Response(200, "application/octet-stream", data);
        }
        if (what.equals("upload")) {
            String type = r.headers.get("content-type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            int at = r.body.indexOf("filename=\"") + "filename=\"".length();
            String file = r.body.substring(at, r.body.indexOf('"', at));
            String content = r.body.substring(r.body.indexOf("\r\n\r\n", at) + 4,
                    r.body.lastIndexOf("\r\n" + boundary));
            return AdServer.Response.text("text/plain", "received " + file + ", "
                    + content.getBytes(StandardCharsets.UTF_8).length + " bytes");
        }
        return null;
    }

    /** The parameters as one JSON object, or as an array of {"name","value"} objects. */
    private static String params(AdServer.Request r, boolean array) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            s.append(s.length() == 0 ? "" : ",").append(array
                    ? "{" + q("name") + ":" + q(e.getKey()) + "," + q("value") + ":" + q(e.getValue()) + "}"
                    : q(e.getKey()) + ":" + q(e.getValue()));
        }
        return array ? "[" + s + "]" : "{" + s + "}";
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    private static AdServer.Response json(String s) {
        return AdServer.Response.text("application/json; charset=utf-8", s);
    }
}
