/*
 * Runs UploadUtil uploads end to end against an HttpServer on a loopback port. The server answers
 * SOAP POSTs with an UploadImgResult whose Result comes from the result field. setUp starts the
 * server and points UploadUtil's static URL field at it by reflection, so it must run before any
 * upload. Each upload installs a listener that queues every onUploadDone as "code:message" in
 * done, and the handler queues each request's SOAPAction and body in requests. The tests then take
 * both in order, with timeouts, for a successful file, a refused one, a missing one and an
 * oversized one.
 */
package com.galrarel.androidtrade.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.Image;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Upload job: UploadUtil -> VisitWebServiceHelp -> SOAP UploadImg against a small local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class UploadUtilTest {
    private HttpServer server;
    /**
     * Filled on the server's handler thread and read on the test thread; the blocking queue hands
     * each recorded request across.
     */
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<String> done = new LinkedBlockingQueue<>();
    /**
     * Marked volatile because the server thread reads it for every reply while a test sets it. It
     * stays "true" unless a test changes it before uploading.
     */
    private volatile String result = "true";

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/UploadData.asmx", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply = "";
            // Only a POST is recorded and answered with the SOAP reply; any other method gets an
            // empty body.
            if ("POST".equals(exchange.getRequestMethod())) {
                requests.add(exchange.getRequestHeaders().getFirst("SOAPAction") + " " + body);
                reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body><UploadImgResponse xmlns=\"http://tempuri.org/\"><UploadImgResult>{\"Message\":\"ok\",\"Result\":\""
                        + result + "\"}</UploadImgResult></UploadImgResponse></soap:Body></soap:Envelope>";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body, while 0 would mean a body of unknown
            // length, so an empty reply must use -1.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // URL is static, hence set(null, ...); setAccessible lets the test write it whatever its
        // access.
        Field url = UploadUtil.class.getDeclaredField("URL");
        url.setAccessible(true);
        url.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/UploadData.asmx");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void upload(File file) {
        // A fresh listener is set for every upload, so a test that uploads several files reads all
        // the reports from the one done queue, in order.
        UploadUtil util = UploadUtil.getInstance(RuntimeEnvironment.getApplication());
        util.setOnUploadProcessListener(new UploadUtil.OnUploadProcessListener() {
            @Override
            public void onUploadDone(int responseCode, String message) {
                done.add(responseCode + ":" + message);
            }

            @Override
            public void onUploadProcess(int uploadSize) {
            }

            @Override
            public void initUpload(int fileSize) {
            }
        });
        // One image, plus the params the request carries; the first test checks that loginname
        // appears in the SOAP body.
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(file.getPath(), file.getName(), "jpg"));
        Map<String, String> params = new HashMap<>();
        params.put("image_id", "7");
        params.put("loginname", "800000001");
        util.uploadFile(images, params);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private String next() throws InterruptedException {
        // Blocks for up to 20 seconds waiting for the next callback; null means the upload never
        // reported, and the test fails with that message.
        String s = done.poll(20, TimeUnit.SECONDS);
        assertTrue("no answer from UploadUtil", s != null);
        return s;
    }

    @Test
    public void existingFileIsSentAsBase64AndSuccessReported() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        upload(file);
        // Three callbacks are expected in this order: success with the file name and string
        // UploadUtil05, then codes 6 and 5 with empty messages.
        assertEquals(UploadUtil.UPLOAD_SUCCESS_CODE + ":" + file.getName() + text(R.string.UploadUtil05), next());
        assertEquals("6:", next());
        assertEquals("5:", next());
        // The handler queues the request before it replies, so the request is there by now. The
        // entry is the quoted SOAPAction header, a space, then the XML body.
        String request = requests.poll(1, TimeUnit.SECONDS);
        assertTrue(request, request.startsWith("\"http://tempuri.org/UploadImg\" "));
        // aGVsbG8= is the standard Base64 of the five bytes of "hello" written above.
        assertTrue(request, request.contains("<bytestr>aGVsbG8=</bytestr>"));
        assertTrue(request, request.contains("<loginname>800000001</loginname>"));
    }

    @Test
    public void serverRefusalMissingAndOversizedFilesAreReported() throws Exception {
        // The next reply carries Result "false", which is expected to give the server-error
        // report.
        result = "false";
        // The file exists but is empty; the expected report is the server error, not the
        // missing-file one.
        File file = File.createTempFile("photo", ".jpg");
        upload(file);
        assertEquals(UploadUtil.UPLOAD_SERVER_ERROR_CODE + ":" + file.getName() + text(R.string.UploadUtil06), next());
        assertEquals("5:", next());

        // A name in the temp folder that was never created; it is expected to give the not-exists
        // code and string UploadUtil03.
        upload(new File(file.getParentFile(), "missing.jpg"));
        assertEquals(UploadUtil.UPLOAD_FILE_NOT_EXISTS_CODE + ":missing.jpg" + text(R.string.UploadUtil03), next());
        assertEquals("5:", next());

        File big = File.createTempFile("big", ".jpg");
        // 2049 × 1024 = 2,098,176 bytes, one KiB past 2048 KiB. Code 4 and the file name are
        // expected, whatever the rest of the message says.
        Files.write(big.toPath(), new byte[2049 * 1024]);
        upload(big);
        assertTrue(next().startsWith("4:" + big.getName()));
        assertEquals("5:", next());
    }
}
