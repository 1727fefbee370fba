/*
 * Runs each command of the CLI (parse, generate, validate and submit) inside this JVM by calling
 * CLI.main with System.out, and for submit also System.in, swapped for in-memory buffers, then
 * checks the printed text. The run helper restores the real stream in a finally, so a command that
 * throws still leaves later tests printing normally, and submit nests the same swap for input
 * around it. Files a test writes go to a fresh JUnit temporary directory, while example.gr,
 * dev.sen and stubs/GradingServer.java are opened by relative path, so the tests need the working
 * directory that holds them. The submit test also sets a system property and starts a second JVM,
 * and undoes both in a finally.
 */
package solsania.pcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job run through CLI.main as the jar runs it, on the example grammar and dev.sen.
 */
public class CLITest {

    /**
     * JUnit gives each test method its own new directory here and deletes it afterwards, so files
     * written by one test never reach another.
     */
    @TempDir
    Path dir;

    /** Runs CLI.main and returns what it printed to standard output. */
    private static String run(String... args) {
        // The real stream is kept so the finally block can put it back.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            CLI.main(args);
        } finally {
            System.setOut(out);
        }
        // Decodes with the platform default charset, which is also the charset the PrintStream
        // above encodes with, so text round-trips unchanged.
        return printed.toString();
    }

    private Path file(String name, String... lines) throws Exception {
        // Writes each argument as one line followed by the line separator, overwriting any earlier
        // file of that name, and returns the path for passing to the CLI.
        return Files.write(dir.resolve(name), Arrays.asList(lines));
    }

    @Test
    public void parsePrintsLogProbsAndPerplexity() throws Exception {
        String out = run("parse", "dev.sen", "example.gr");
        // Each sentence line holds the log probability to two decimals, a tab, then the sentence
        // as read.
        assertTrue(out.contains("log prob = -7.42\tsentence : Arthur carries the coconut ."), out);
        assertTrue(out.contains("log prob = -10.42\tsentence : Patsy rides a castle with Arthur !"), out);
        // The totals agree with base-2 logs: 2^1.486 is about 2.8007, which prints as 2.801e+00.
        assertTrue(out.contains("cross-entropy=1.486 perplexity=2.801e+00"), out);

        // Holds one sentence with a word the grammar lacks and one made of known words that no
        // rule can derive.
        Path sentences = file("odd.sen", "Arthur carries the grail .", "Arthur rides .");
        out = run("parse", sentences.toString(), "example.gr");
        // The sentence with the unknown word is not printed at all.
        assertFalse(out.contains("grail"), out);
        // The underivable sentence still prints, with probability zero shown as -Infinity, and
        // that one sentence makes both totals infinite.
        assertTrue(out.contains("log prob = -Infinity\tsentence : Arthur rides ."), out);
        assertTrue(out.contains("cross-entropy=Infinity perplexity=Infinity"), out);
    }

    @Test
    public void generatePrintsSentencesOfTheGrammarWithBalancedTrees() {
        // The -t flag adds a tree for each sentence and -n 6 asks for six sentences.
        String[] lines = run("generate", "-t", "-n", "6", "example.gr").split("\n");
        PCFGParser parser = new PCFGParser(new Grammar(new String[] {"example.gr"}));
        List<String> sentences = new ArrayList<String>();
        int depth = 0;
        for (String line : lines) {
            // Tree lines begin with a bracket or with indentation, and depth carries across lines,
            // so a tree printed over several lines is counted as one and must never close more
            // brackets than it opened.
            if (line.startsWith("(") || line.startsWith(" ")) {
                for (char c : line.toCharArray()) {
                    depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                    assertTrue(depth >= 0, line);
                }
            } else if (!line.equals("tree:")) {
                // Reaching a sentence line with depth back at 0 proves the tree before it was
                // fully closed.
                assertEquals(0, depth, "tree before: " + line);
                sentences.add(line);
                // Splitting on single spaces gives the same tokens the generator joined, and every
                // generated sentence must have a parse under the grammar that produced it.
                assertNotNull(parser.getBestParse(Arrays.asList(line.split(" "))), line);
            }
        }
        // Also checks that the last tree is closed, since no sentence line follows it.
        assertEquals(0, depth);
        assertEquals(6, sentences.size());
    }

    @Test
    public void validateListsMissingAndUnallowedWords() throws Exception {
        // A one-rule grammar, weight 1, N to grail.
        Path extra = file("extra.gr", "1\tN\tgrail");
        List<String> lines = Arrays.asList(run("validate", "example.gr", extra.toString()).split("\n"));
        assertTrue(lines.contains("< Guinevere"));
        assertFalse(lines.contains("< Arthur"));
        // The '<' lines come first, then a '--' line, then the '>' lines; since grail is the only
        // extra word, the output ends in exactly these two lines.
        assertEquals("--", lines.get(lines.size() - 2));
        assertEquals("> grail", lines.get(lines.size() - 1));
    }

    private static String submit(String... typedLines) {
        InputStream in = System.in;
        // The answers are joined with newlines, and one more is added so the last answer is a
        // complete line too.
        System.setIn(new ByteArrayInputStream((String.join("\n", typedLines) + "\n").getBytes(StandardCharsets.UTF_8)));
        try {
            return run("submit", "example.gr");
        } finally {
            System.setIn(in);
        }
    }

    @Test
    public void submitSendsPerplexitiesToTheGradingServer() throws Exception {
        int port;
        // Port 0 lets the system choose a free port; the socket closes at once so the port is
        // unbound again, first for the failing run and then for the server to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Points the submit command at the local server instead of its default.
        System.setProperty("submit.server", "http://localhost:" + port);
        // Nothing listens on the port yet, so there is no challenge and nothing is submitted.
        String out = submit("1", "knight@example.org", "s3cretPass01");
        assertFalse(out.contains("Submitted Homework"), out);

        Path testSentences = file("test.sen", "Patsy carries a castle .");
        // Uses the launcher of the running JVM, so the server source file is run by the same Java
        // installation; its output and errors go to one log file under target.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process server = new ProcessBuilder(java, "stubs/GradingServer.java", String.valueOf(port), "s3cretPass01",
                testSentences.toString()).redirectErrorStream(true).redirectOutput(new File("target/grading-server.log"))
                .start();
        try {
            // Polls every 100 ms, up to 600 tries or about 60 seconds, and fails at once if the
            // server process has exited; the first connection that succeeds is closed at once and
            // ends the loop.
            for (int tries = 0; ; tries++) {
                try (Socket socket = new Socket("localhost", port)) {
                    break;
                } catch (Exception e) {
                    assertTrue(tries < 600 && server.isAlive(), "grading server stand-in did not start");
                    Thread.sleep(100);
                }
            }
            out = submit("3", "knight@example.org", "s3cretPass01");
            // Part 5-1's 2.8008 matches the dev.sen perplexity of 2.801 checked in the parse test.
            assertTrue(out.contains("== Part 5-1 accepted: perplexity 2.8008"), out);
            // Part 5-2's value comes from the one sentence in test.sen, which the server sends
            // back as challenge data only for part ids ending in -2.
            assertTrue(out.contains("== Part 5-2 accepted: perplexity 3.482"), out);

            out = submit("1", "knight@example.org", "wrong");
            // A wrong password makes the SHA-1 response differ from the server's, so the server
            // refuses the submission and the client prints this message.
            assertTrue(out.contains("== The password is not your login"), out);
        } finally {
            // Runs even when an assertion fails, so no later test points at this port and no
            // server process outlives the test.
            System.clearProperty("submit.server");
            server.destroy();
        }
    }

}
