/*
 * Checks that RestartStart waits before running its command. main runs on its own thread with a
 * 2000 ms wait and a command that creates a file. The file must not exist after 1 s, and must
 * exist afterwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// RestartStart waits the given milliseconds, then runs the command.
class RestartStartTest {

    @Test
    void runsTheCommandAfterTheWait(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("started");
        Thread run = new Thread(() -> {
            try {
                RestartStart.main(new String[]{"2000", "touch " + file});
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        run.start();
        // Half the requested wait, so a command run without waiting would already have created the
        // file.
        Thread.sleep(1000);
        assertFalse(Files.exists(file), "ran before the wait");
        run.join(10000);
        // After the join, waits up to 50 × 100 ms = 5 s longer, because the file can appear only
        // after main returns.
        for (int i = 0; i < 50 && !Files.exists(file); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(file));
    }
}
