/*
 * With exactly two arguments, sleeps args[0] milliseconds, then executes args[1] as a command.
 */
import java.io.IOException;

public class RestartStart {
    public static void main(String[] args) throws InterruptedException, IOException {
        if (args.length == 2) {
            Thread.sleep(Long.parseLong(args[0]));
            Runtime.getRuntime().exec(args[1]);
        }
    }
}
