/*
 * Reads commands from standard input one line at a time and uses them to drive a Host that wraps
 * the app running under Robolectric. After each command it echoes the line and prints the screen.
 * main runs the single run test through JUnitCore, prints any failure traces and exits with 0 or
 * 1. run starts the TestServer, launches the host and loops until the input ends. command takes
 * the first word of a line and dispatches to the matching Host method. A command that throws only
 * prints a "!" line, so one bad line does not end the session.
 */
package fr.aldalio.app.host;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import fr.aldalio.app.TestServer;

/**
 * The start command: runs the app in Robolectric from its launcher and reads the user's and the device's commands
 * from standard input, one a line, printing the screen after each (see README). Not a test: surefire does not
 * pick it up; the start script runs it through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {

    /**
     * Printed by the default branch for any first word that no case matches.
     */
    static final String HELP = "commands: screen | tap <id or text> | long <id or text> | type <id> <text> | "
            + "menu <id or title> (also tabs) | row <list id> <n> | scroll <list id> <n> | back | leave | return | wait <ms> | grant | deny | "
            + "location <lat> <lng> | location off | geocoder <postcode> <town> [country] | scan <code> | push key=value ... | notifications | notification <n> | "
            + "offline | online | link <url> | marker <title> | infowindow <title> | video (the video on screen ends) | shot <file.png> | help";

    public static void main(String[] args) {
        // Blocks until run returns, which happens once standard input reaches its end; run
        // executes under RobolectricTestRunner with native graphics.
        org.junit.runner.Result result = JUnitCore.runClasses(StartDriver.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        TestServer.ensureStarted();
        Host host = new Host().keepsHomeMessage();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        host.launch();
        // The launch state is printed before any input is read, so a script sees the first screen.
        System.out.println(host.describe());
        String line;
        // readLine returns null at end of input, which ends the test normally.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines beginning with # are skipped without an echo or a screen
            // print.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(host, line);
            } catch (Throwable e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.println(host.describe());
        }
    }

    private static void command(Host host, String line) throws Exception {
        // With a limit of 2 the arguments stay intact: "type name Jean Dupont" gives the command
        // "type" and rest "name Jean Dupont".
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "screen":
                host.idle();
                break;
            case "tap":
                host.tap(rest);
                break;
            case "long":
                host.longTap(rest);
                break;
            case "type": {
                // In the example above this gives the id "name" and the text "Jean Dupont"; with
                // only an id, the text is empty.
                String[] parts = rest.split("\\s+", 2);
                host.type(parts[0], parts.length > 1 ? parts[1] : "");
                break;
            }
            case "menu":
                host.menu(rest);
                break;
            case "row": {
                // "row list 3" gives ["list", "3"]; a missing count throws, and run catches it.
                String[] parts = rest.split("\\s+");
                host.row(parts[0], Integer.parseInt(parts[1]));
                break;
            }
            case "scroll": {
                String[] parts = rest.split("\\s+");
                host.scroll(parts[0], Integer.parseInt(parts[1]));
                break;
            }
            case "back":
                host.back();
                break;
            case "leave":
                host.leave();
                break;
            case "return":
                host.comeBack();
                break;
            case "wait":
                host.waitFor(Long.parseLong(rest));
                break;
            case "grant":
                host.permission(true);
                break;
            case "deny":
                host.permission(false);
                break;
            case "location": {
                // Only the exact word "off" turns location off; anything else must be two numbers,
                // e.g. "location 48.85 2.35".
                if (rest.equals("off")) {
                    host.locationOff();
                    break;
                }
                String[] parts = rest.split("\\s+");
                host.location(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                break;
            }
            case "geocoder": {
                String[] parts = rest.split("\\s+", 3);
                // The country defaults to "FR" when omitted; with only a postcode, the town is
                // empty.
                host.geocoder(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "FR");
                break;
            }
            case "scan":
                host.scan(rest);
                break;
            case "push": {
                Bundle data = new Bundle();
                // Splits only at whitespace followed by a word and "=", so values may hold spaces:
                // "title=Hello world id=7" becomes "title=Hello world" and "id=7".
                for (String pair : rest.split("\\s+(?=\\w+=)")) {
                    int eq = pair.indexOf('=');
                    // A piece with no "=", or one starting with "=", is dropped.
                    if (eq > 0) {
                        data.putString(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
                host.push(data);
                break;
            }
            case "notifications":
                for (android.app.Notification n : host.notifications()) {
                    System.out.println("notification: " + n.extras.getCharSequence("android.title") + " | "
                            + n.extras.getCharSequence("android.text"));
                }
                break;
            case "notification":
                host.openNotification(Integer.parseInt(rest));
                break;
            case "offline":
                host.offline();
                break;
            case "online":
                host.online();
                break;
            case "link":
                host.link(rest);
                break;
            case "video":
                host.videoEnds();
                break;
            case "marker":
                host.tapMarker(rest);
                break;
            case "infowindow":
                host.tapInfoWindow(rest);
                break;
            case "shot":
                host.screenshot(rest);
                // Reached only if the screenshot call did not throw.
                System.out.println("saved " + rest);
                break;
            case "external":
                for (android.content.Intent intent : host.external) {
                    System.out.println("external: " + intent);
                }
                break;
            default:
                System.out.println(HELP);
        }
    }
}
