/*
 * Entry point that calls Main.upload() directly, with no argument handling.
 */
package cz.syrevio.ghcloner;

import java.io.IOException;

public class testerClass {
    public static void main(String[] args) {
        try {
            Main.upload();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
