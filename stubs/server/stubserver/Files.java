// Part of the server stand-in for the app's backend: image tokens, the Qiniu-style form upload, images served back
// under /images/{key}, and chat attachments with their download and preview.
package stubserver;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

final class Files {
    static final class Blob {
        final byte[] data;
        final String type;

        Blob(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    static final String BUCKET = "tupinche";
    private final StubServer s;
    /** Uploaded images by key. */
    final Map<String, Blob> images = new HashMap<>();
    final Map<UUID, Blob> attachments = new HashMap<>();
    private final Set<String> uploadTokens = new HashSet<>();

    Files(StubServer s) {
        this.s = s;
    }

    /** Where the app shows an image from: http://{QiniuBaseUrl}/{key}. */
    String url(String key) {
        return s.root() + "images/" + key;
    }

    /** Stores a plain PNG of one colour under a key; returns its URL. */
    String seed(String key, int rgb, int w, int h) {
        images.put(key, new Blob(J.png(rgb, w, h), "image/png"));
        return url(key);
    }

    String baseUrl() {
        return s.root().substring("http://".length()) + "images";
    }

    static String type(byte[] data, String given) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P')
            return "image/png";
        if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8)
            return "image/jpeg";
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F')
            return "image/gif";
        return given == null || given.isEmpty() ? "application/octet-stream" : given;
    }

    /** GET Image/ImageToken: a Qiniu-shaped token "ak:sig:base64({scope, deadline})" that the upload accepts. */
    Object imageToken(Req r) {
        long deadline = Instant.now().getEpochSecond() + 3600;
        String policy = J.o("scope", BUCKET, "deadline", deadline).toString();
        String token = "stub:" + UUID.randomUUID().toString().replace("-", "") + ":"
                + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        uploadTokens.add(token);
        return J.o("Code", 0, "Description", "", "QiniuToken", token, "Bucket", BUCKET, "QiniuBaseUrl", baseUrl());
    }

    /** POST / (multipart token, key, file): stores the file under its key; 200 with X-Reqid and {hash, key}. */
    Object upload(Req r) throws NoSuchAlgorithmException {
        Map<String, Req.Part> parts = r.parts();
        Req.Reply reply;
        Req.Part token = parts.get("token"), file = parts.get("file"), key = parts.get("key");
        // The token is only looked up among the tokens this server issued. Its deadline is never
        // checked, so a token stays valid as long as the server runs, unlike Qiniu, which rejects
        // an upload token once its deadline has passed.
        if (token == null || !uploadTokens.contains(new String(token.data, StandardCharsets.UTF_8).trim()))
            reply = Req.Reply.json(401, J.o("error", "bad token"));
        else if (file == null || file.data.length == 0)
            reply = Req.Reply.json(400, J.o("error", "file is empty"));
        else {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(file.data));
            String name = key == null ? hash : new String(key.data, StandardCharsets.UTF_8).trim();
            images.put(name, new Blob(file.data, type(file.data, file.type)));
            reply = Req.Reply.json(200, J.o("hash", hash, "key", name));
        }
        reply.headers.put("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        return reply;
    }

    /** GET images/{key}: the stored image. */
    Object image(Req r) {
        Blob blob = images.get(r.arg(0));
        return blob == null ? Req.Reply.json(404, J.o("error", "no such file"))
                : Req.Reply.bytes(200, blob.data, blob.type);
    }

    /** POST Talks/{t}/Messages/Attachments/Add?mimeType= (multipart part attachmentFile, often chunked). */
    Object addAttachment(Req r) {
        Req.Part part = r.parts().get("attachmentFile");
        if (part == null)
            return J.code(-1, "没有收到文件");
        UUID id = UUID.randomUUID();
        attachments.put(id, new Blob(part.data, type(part.data, r.q("mimeType"))));
        return J.o("Code", 0, "AttachmentId", id);
    }

    /** GET Talks/{t}/Messages/Attachments/{a}: the raw bytes. */
    Object attachment(Req r) {
        Blob blob = attachments.get(r.id(1));
        return blob == null ? Req.Reply.json(404, J.code(-1, "附件不存在")) : Req.Reply.bytes(200, blob.data, blob.type);
    }

    /** GET Talks/{t}/Messages/Attachments/{a}/Preview?width=&height=: an image scaled to fit, else the bytes. */
    Object preview(Req r) throws IOException {
        Blob blob = attachments.get(r.id(1));
        if (blob == null)
            return attachment(r);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(blob.data));
        if (image == null)
            return Req.Reply.bytes(200, blob.data, blob.type);
        double f = Math.min(1, Math.min(J.i(r.q("width"), image.getWidth()) / (double) image.getWidth(),
                J.i(r.q("height"), image.getHeight()) / (double) image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * f)), h = Math.max(1, (int) Math.round(image.getHeight() * f));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return Req.Reply.bytes(200, out.toByteArray(), "image/png");
    }
}
