/*
 * Unlike the real update server, every request gets the matching file's bytes whatever its method
 * or form; the form is only logged, and a missing file gives 404 with no body.
 */
package com.telvolio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 替身: 更新服务器。GET 和 POST 都答复文件夹里同名的文件 ("/" 为 index.html), 没有的答 404;
 * 收到的请求记在 requests ("方法 路径 表单")。
 */
public class UpdateServer {

    public static final List<String> requests = new CopyOnWriteArrayList<>();

    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.add(exchange.getRequestMethod() + " " + path + " " + body);
                File file = new File(folder, path.endsWith("/") ? path + "index.html" : path);
                byte[] answer = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, answer.length > 0 ? answer.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
        server.start();
        return server;
    }
}
