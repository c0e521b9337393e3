/*
 * Runs alleNor.Main in a separate JVM on two temporary directory trees plus two numeric arguments,
 * then checks its exit code and printed summary. Each test builds its trees with write, calls run,
 * and searches the combined output for counts, per-file mismatch lines or the usage text.
 */
package alleNor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {

    /**
     * JUnit gives each test a fresh empty directory, so trees from one test never leak into
     * another.
     */
    @TempDir
    Path dir;

    // Main.main ends in System.exit, so it runs in a child JVM; returns what it printed
    private String run(int expectedExit, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "alleNor.Main"));
        command.addAll(List.of(args));
        // Merging stderr into stdout means usage or error text printed to either stream lands in
        // the returned string.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is drained before waitFor so the child cannot stall on a full pipe buffer.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExit, process.waitFor(), out);
        return out;
    }

    private void write(Path file, String text) throws IOException {
        // Parent directories such as a/sub must exist before Files.writeString can create a nested
        // file.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    public void identicalTreesPass() throws Exception {
        for (Path root : List.of(dir.resolve("a"), dir.resolve("b"))) {
            write(root.resolve("top.txt"), "top");
            write(root.resolve("sub/inner.txt"), "inner");
        }
        // Two files are checked, so the nested sub/inner.txt is reached as well as top.txt.
        String out = run(0, dir.resolve("a").toString(), dir.resolve("b").toString(), "0", "10");
        assertTrue(out.contains("2 files checked"), out);
        assertTrue(out.contains("0 errors"), out);
    }

    @Test
    public void differencesAreReportedAndMissingFilesSkipped() throws Exception {
        write(dir.resolve("a/same.txt"), "same");
        write(dir.resolve("b/same.txt"), "same");
        // Same length but one differing byte gives a data mismatch; length.txt has 4 versus 5
        // bytes, giving a length mismatch.
        write(dir.resolve("a/data.txt"), "abcd");
        write(dir.resolve("b/data.txt"), "abXd");
        write(dir.resolve("a/sub/length.txt"), "abcd");
        write(dir.resolve("b/sub/length.txt"), "abcde");
        write(dir.resolve("a/missing.txt"), "only in a");
        String out = run(1, dir.resolve("a").toString(), dir.resolve("b").toString(), "0", "10");
        assertTrue(out.contains("/data.txt: Data mismatch"), out);
        assertTrue(out.contains("/sub/length.txt: Length mismatch"), out);
        assertFalse(out.contains("missing.txt"), out);
        assertTrue(out.contains("2 errors"), out);
    }

    @Test
    public void skipAndLimitChooseTheFiles() throws Exception {
        for (String name : List.of("1.txt", "2.txt", "3.txt", "4.txt")) {
            write(dir.resolve("a/" + name), name);
            write(dir.resolve("b/" + name), name);
        }
        // From four matching files, the arguments 1 and 2 lead to exactly two files being checked.
        String out = run(0, dir.resolve("a").toString(), dir.resolve("b").toString(), "1", "2");
        assertTrue(out.contains("2 files checked"), out);
    }

    @Test
    public void fewerThanFourArgumentsPrintUsage() throws Exception {
        // With only three arguments Main prints usage and still exits with status 0.
        String out = run(0, "a", "b", "0");
        assertTrue(out.contains("Usage:"), out);
    }
}
