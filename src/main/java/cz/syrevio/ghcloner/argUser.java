/*
 * Command-line entry point that dispatches on the first argument, ignoring case: "-upload" calls
 * Main.upload() and "-run" calls Main.run(). Anything else, or no argument, prints a notice.
 * IOExceptions are rethrown unchecked, so the process ends with a stack trace.
 */
package cz.syrevio.ghcloner;

import java.io.IOException;

public class argUser {
    public static void main(String[] args) {
        if (args.length >= 1) {
            if (args[0].equalsIgnoreCase("-upload")) {
                try {
                    Main.upload();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else if (args[0].equalsIgnoreCase("-run")) {
                try {
                    Main.run();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                System.out.println("No run specified!");
            }
        } else {
            System.out.println("No run specified!");
        }
    }
}
