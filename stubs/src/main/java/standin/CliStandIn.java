/*
 * Fakes a CLI service and session REST API on ephemeral loopback ports, recording each call in
 * order. driverInit always succeeds, returning the request's hub URL and the user's JSON
 * capabilities with "standin:platformIndex" added. A framework start or stop succeeds only when
 * the bin session id matches; a start also needs an unused framework session id, and a stop needs
 * one that is started and not yet stopped. The HTTP handler rejects requests without the exact
 * Basic credentials with 401. On an authorized request, PUT merges the JSON body into the stored
 * session, and any other method returns the stored session or 404. main passes the ports and
 * credentials to the child command through environment variables and exits with its code.
 */
package standin;

import browserstack.sdk.v1.SDKGrpc;
import browserstack.sdk.v1.Sdk.AutomationFrameworkStartRequest;
import browserstack.sdk.v1.Sdk.AutomationFrameworkStartResponse;
import browserstack.sdk.v1.Sdk.AutomationFrameworkStopRequest;
import browserstack.sdk.v1.Sdk.AutomationFrameworkStopResponse;
import browserstack.sdk.v1.Sdk.DriverInitRequest;
import browserstack.sdk.v1.Sdk.DriverInitResponse;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.databind.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the CLI binary and the cloud REST API, on loopback ports: the gRPC service of
 * sdk.proto, and an HTTP API that stores each session's name, status and reason. Run from the
 * command line with a command, it serves for that command's run, which it hands the settings to.
 */
public class CliStandIn extends SDKGrpc.SDKImplBase {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    private final Set<String> startedSessions = ConcurrentHashMap.newKeySet();
    private final String binSessionId;
    private final String authorization;
    private Server grpcServer;
    private HttpServer httpServer;

    private CliStandIn(String binSessionId, String userName, String accessKey) {
        this.binSessionId = binSessionId;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + accessKey).getBytes(StandardCharsets.UTF_8));
    }

    public static CliStandIn start(String binSessionId, String userName, String accessKey) throws IOException {
        CliStandIn standIn = new CliStandIn(binSessionId, userName, accessKey);
        standIn.grpcServer = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
                .addService(standIn).build().start();
        standIn.httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        standIn.httpServer.createContext("/sessions/", standIn::handleSession);
        standIn.httpServer.start();
        System.out.println("[stand-in] CLI service on " + standIn.getListenAddress() + ", REST API on " + standIn.getApiUrl());
        return standIn;
    }

    public String getListenAddress() {
        return "127.0.0.1:" + grpcServer.getPort();
    }

    public String getApiUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    public void stop() {
        grpcServer.shutdownNow();
        httpServer.stop(0);
    }

    private void record(String call) {
        calls.add(call);
        System.out.println("[stand-in] " + call);
    }

    @Override
    public void driverInit(DriverInitRequest request, StreamObserver<DriverInitResponse> response) {
        try {
            Map<String, Object> caps = MAPPER.readValue(request.getUserInputParams().toByteArray(), Map.class);
            caps.put("standin:platformIndex", request.getPlatformIndex());
            record("driverInit platform=" + request.getPlatformIndex() + " caps=" + request.getUserInputParams().toStringUtf8());
            response.onNext(DriverInitResponse.newBuilder().setSuccess(true).setHubUrl(request.getHubUrl())
                    .setCapabilities(ByteString.copyFrom(MAPPER.writeValueAsBytes(caps))).build());
            response.onCompleted();
        } catch (IOException e) {
            response.onError(e);
        }
    }

    @Override
    public void automationFrameworkStart(AutomationFrameworkStartRequest request, StreamObserver<AutomationFrameworkStartResponse> response) {
        boolean success = binSessionId.equals(request.getBinSessionId()) && startedSessions.add(request.getFrameworkSessionId());
        record("start platform=" + request.getPlatformIndex() + " session=" + request.getFrameworkSessionId() + " success=" + success);
        response.onNext(AutomationFrameworkStartResponse.newBuilder().setSuccess(success).build());
        response.onCompleted();
    }

    @Override
    public void automationFrameworkStop(AutomationFrameworkStopRequest request, StreamObserver<AutomationFrameworkStopResponse> response) {
        boolean success = binSessionId.equals(request.getBinSessionId()) && startedSessions.remove(request.getFrameworkSessionId());
        record("stop platform=" + request.getPlatformIndex() + " session=" + request.getFrameworkSessionId() + " success=" + success);
        response.onNext(AutomationFrameworkStopResponse.newBuilder().setSuccess(success).build());
        response.onCompleted();
    }

    private void handleSession(HttpExchange exchange) throws IOException {
        String sessionId = exchange.getRequestURI().getPath().replaceFirst("^/sessions/(.*)\\.json$", "$1");
        byte[] body = new byte[0];
        int status = 200;
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (exchange.getRequestMethod().equals("PUT")) {
            Map<String, Object> update = MAPPER.readValue(exchange.getRequestBody(), Map.class);
            sessions.computeIfAbsent(sessionId, id -> new ConcurrentHashMap<>()).putAll(update);
            record("PUT session=" + sessionId + " " + update);
            body = MAPPER.writeValueAsBytes(sessions.get(sessionId));
        } else if (sessions.containsKey(sessionId)) {
            body = MAPPER.writeValueAsBytes(sessions.get(sessionId));
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] command) throws Exception {
        String userName = System.getenv().getOrDefault("BROWSERSTACK_USERNAME", "standin");
        String accessKey = System.getenv().getOrDefault("BROWSERSTACK_ACCESS_KEY", UUID.randomUUID().toString());
        CliStandIn standIn = start(UUID.randomUUID().toString(), userName, accessKey);
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        builder.environment().putAll(Map.of("BROWSERSTACK_CLI_BIN_SESSION_ID", standIn.binSessionId,
                "BROWSERSTACK_CLI_BIN_LISTEN_ADDR", standIn.getListenAddress(), "BROWSERSTACK_API_URL", standIn.getApiUrl(),
                "BROWSERSTACK_USERNAME", userName, "BROWSERSTACK_ACCESS_KEY", accessKey));
        int exitCode = builder.start().waitFor();
        System.out.println("[stand-in] recorded calls:");
        standIn.calls.forEach(call -> System.out.println("[stand-in]   " + call));
        System.out.println("[stand-in] sessions: " + standIn.sessions);
        standIn.stop();
        System.exit(exitCode);
    }
}
