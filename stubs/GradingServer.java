// Stand-in for the course's grading server, which can't be reached from here. It answers only the
// two requests that solsania.pcfg.Submit makes, on localhost:
//   java stubs/GradingServer.java PORT PASSWORD SENTENCE_FILE
// then point Submit at it with -Dsubmit.server=http://localhost:PORT.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GradingServer {

    private static final String LOGIN_FAILED = "Exception: We could not verify your username / password, "
            + "please try again. (Note that your password is case-sensitive.)";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Challenge issued for each state that has not been answered yet. */
    private static final Map<String, String> challenges = new ConcurrentHashMap<String, String>();
    private static String password;
    private static String sentences;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        password = args[1];
        sentences = Files.readString(Path.of(args[2]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/nlp/assignment/challenge", GradingServer::challenge);
        server.createContext("/nlp/assignment/submit", GradingServer::submit);
        server.start();
        System.out.println("grading server stand-in listening on localhost:" + port);
    }

    /** Fields split on '|': the email at 2, the challenge at 4, the state at 6, part 2's sentences at 8. */
    private static void challenge(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String challenge = randomHex();
        String state = randomHex();
        challenges.put(state, challenge);
        String data = form.get("assignment_part_sid").endsWith("-2") ? sentences : "";
        reply(exchange, String.join("|", "challenge", "email_address", form.get("email_address"),
                "challenge_key", challenge, "state", state, "challenge_aux_data", data));
    }

    /** Checks the SHA-1 response and echoes the perplexity of the submission [part,number,perplexity]. */
    private static void submit(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String challenge = challenges.remove(form.getOrDefault("state", ""));
        if (challenge == null || !sha1Hex(challenge + password).equals(form.get("challenge_response"))) {
            reply(exchange, LOGIN_FAILED + "\n");
            return;
        }
        String submission = new String(Base64.getDecoder().decode(form.get("submission")), StandardCharsets.UTF_8);
        String[] fields = submission.trim().replace("[", "").replace("]", "").split(",");
        reply(exchange, "Part " + form.get("assignment_part_sid") + " accepted: perplexity " + fields[2] + "\n");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String randomHex() {
        byte[] bytes = new byte[10];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String sha1Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return HexFormat.of().formatHex(md.digest(text.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
